/*
 * Computes the peak absolute sample value of a raw 16-bit little-endian PCM buffer.
 */
package app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

object AudioLevelMeter {
    fun getPeakLevel(buffer: ByteArray): Int {
        val samples = buffer.toSamples()
        val maxPeak = samples.maxOrNull() ?: 0
        val minPeak = samples.minOrNull() ?: 0

        // Negating the minimum gives its magnitude, so samples 1200 and -3000 give 3000. Empty
        // input gives 0, and an odd trailing byte is ignored.
        return max(maxPeak, minPeak * -1)
    }

    // 16-bit little-endian PCM samples
    private fun ByteArray.toSamples() = IntArray(size / 2) { i ->
        ByteBuffer.wrap(this, i * 2, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short
            .toInt()
    }
}
