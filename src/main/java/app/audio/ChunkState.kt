/*
 * Process-wide recorder state shared by any thread: a volatile chunk number that callers read and
 * set in their own order, plus the byte rate from one WaveConfig and fixed read sizes.
 */
package app.audio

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
     * Asks WaveConfig on each call; this object builds a single WaveConfig on first use.
     */
    fun bytesPerSecond(): Int = waveConfig.bytesPerSecond()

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
