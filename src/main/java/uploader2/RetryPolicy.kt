package uploader2

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * Shared JSON configuration.
 */
val jsonConfig: Json = Json { encodeDefaults = true }

/**
 * True while the attempt number is below three.
 */
fun Int.shouldRetry(): Boolean = this < 3

/**
 * Returns true when the status code is in the 5xx range.
 */
fun HttpStatusCode.isRetryableResponse(): Boolean {
    // Both bounds count: 500 and 599 match, 499 and 600 don't.
    return value in 500..599
}

/**
 * A worker's run attempt count: another run is allowed while it is below three.
 */
@JvmInline
value class RetryPolicy(private val runAttemptCount: Int) {
    fun shouldRetry(): Boolean = runAttemptCount.shouldRetry()
}
