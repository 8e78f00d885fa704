/*
 * formatter returns Any?, so callers must cast it and handle null.
 */
package format

interface Styled {
    fun formatter(): Any?
}
