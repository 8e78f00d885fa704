package app.audio

import android.media.AudioFormat

/**
 * Chunk counter of the live recorder, and the sizes it reads and writes with.
 */
object ChunkState {
    private val waveConfig = WaveConfig()

    // Number of the next chunk file; the writer advances it after each written chunk.
    @Volatile
    private var currentChunkId = 0

    fun chunkId(): Int = currentChunkId

    fun setChunkId(chunkId: Int) {
        currentChunkId = chunkId
    }

    /**
     * For the default 44100 Hz, 16-bit mono config this is 88,200 bytes.
     */
    fun bytesPerSecond(): Int {
        val channels = if (waveConfig.channels == AudioFormat.CHANNEL_IN_MONO) 1 else 2
        return waveConfig.sampleRate * bitsPerSample(waveConfig.audioEncoding) * channels / 8
    }

    /**
     * Reads are rounded up to a multiple of this many bytes.
     */
    fun desiredBufferSize(): Int = 4096

    /**
     * AudioRecord.read returns a negative error code (ERROR, ERROR_BAD_VALUE,
     * ERROR_INVALID_OPERATION, ERROR_DEAD_OBJECT) instead of a byte count when it fails.
     */
    fun isReadError(result: Int): Boolean = result < 0
}
