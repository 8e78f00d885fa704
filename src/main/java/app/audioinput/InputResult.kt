/*
 * Two outcomes only; a null message still counts as an error.
 */
package app.audioinput

/**
 * Outcome of choosing an input device; InputError carries the failure message.
 */
sealed class InputResult {
    object InputSuccess : InputResult()
    data class InputError(val message: String?) : InputResult()
}
