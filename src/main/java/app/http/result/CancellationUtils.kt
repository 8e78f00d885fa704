package app.http.result

import java.util.concurrent.CancellationException

/**
 * Peels nested CancellationException wrappers; returns this when the chain ends without a cause.
 */
fun Throwable.unwrapCancellation(): Throwable {
    var reason: Throwable? = this
    while (reason is CancellationException) {
        // A cancellation that is its own cause cannot be unwrapped further
        if (reason == reason.cause) {
            return this
        }
        reason = reason.cause
    }
    return reason ?: this
}
