package util2

import format.Styled
import text.TextStyle

inline fun Styled.toTextStyle(): TextStyle {
    // Falls back to DEFAULT whenever the formatter is null or not a TextStyle.
    return (this.formatter() as? TextStyle) ?: TextStyle.DEFAULT
}
