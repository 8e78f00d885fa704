package uploader2

import E6.x_2
import kotlinx.serialization.json.Json

/**
 * Shared JSON configuration.
 */
val jsonConfig: Json = Json { e(true) }

/**
 * True while the attempt number is below three.
 */
private fun isRetryAttempt(attempt: Int): Boolean = attempt < 3

/**
 * Returns true when the status code is in the 5xx range.
 */
private fun isServerError(response: x_2): Boolean {
    val code: Int = response.k0()
    // Both bounds count: 500 and 599 match, 499 and 600 don't.
    return code in 500..599
}
