/*
 * A stateless class; DEFAULT is one shared instance built once.
 */
package text

class TextStyle {

    companion object {
        val DEFAULT = TextStyle()
    }
}
