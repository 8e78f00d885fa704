/*
 * Rewrites the first 44 bytes of an existing PCM file with a canonical RIFF/WAVE header, sized
 * from the file's current length. writeHeader reads that length and derives the data size, the
 * RIFF chunk size, the channel count and the byte rate from it and the WaveConfig. It builds the
 * bytes through buildWaveHeader and writes them in place at offset 0. The file must already
 * reserve those 44 bytes at its start, because the header overwrites them rather than being
 * inserted.
 */
package app.audio

import android.media.AudioFormat
import androidx.annotation.WorkerThread
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile

class WaveHeaderWriter(private val filePath: String, private val waveConfig: WaveConfig) {
  fun buildWaveHeader(
    dataSize: Long,
    riffSize: Long,
    sampleRate: Long,
    channels: Int,
    byteRate: Long,
    bitsPerSample: Int,
  ): ByteArray {
    // Each 32-bit field is written little-endian, its low byte first, by masking and shifting 8,
    // 16 and 24 bits. Block align is bytes per frame: stereo 16-bit gives 2 * (16 / 8) = 4.
    return byteArrayOf(
      // RIFF/WAVE header
      'R'.code.toByte(),
      'I'.code.toByte(),
      'F'.code.toByte(),
      'F'.code.toByte(),
      (riffSize and 0xff).toByte(),
      (riffSize shr 8 and 0xff).toByte(),
      (riffSize shr 16 and 0xff).toByte(),
      (riffSize shr 24 and 0xff).toByte(),
      'W'.code.toByte(),
      'A'.code.toByte(),
      'V'.code.toByte(),
      'E'.code.toByte(),
      'f'.code.toByte(),
      'm'.code.toByte(),
      't'.code.toByte(),
      ' '.code.toByte(),
      16,
      0,
      0,
      0, // 16 for PCM format
      1,
      0, // AudioFormat, 1 for PCM
      channels.toByte(),
      0, // Number of channels

      // Sample Rate
      (sampleRate and 0xff).toByte(),
      (sampleRate shr 8 and 0xff).toByte(),
      (sampleRate shr 16 and 0xff).toByte(),
      (sampleRate shr 24 and 0xff).toByte(),
      // Byte Rate
      (byteRate and 0xff).toByte(),
      (byteRate shr 8 and 0xff).toByte(),
      (byteRate shr 16 and 0xff).toByte(),
      (byteRate shr 24 and 0xff).toByte(),
      // Block Align
      (channels * (bitsPerSample / 8)).toByte(),
      0,
      // Bits per sample
      bitsPerSample.toByte(),
      0,
      // Data header
      'd'.code.toByte(),
      'a'.code.toByte(),
      't'.code.toByte(),
      'a'.code.toByte(),
      (dataSize and 0xff).toByte(),
      (dataSize shr 8 and 0xff).toByte(),
      (dataSize shr 16 and 0xff).toByte(),
      (dataSize shr 24 and 0xff).toByte(),
    )
  }

  @WorkerThread
  @Throws(IOException::class)
  fun writeHeader() {
    val file = File(filePath)
    FileInputStream(file).use { input ->
      val inputChannel = input.channel
      val size = inputChannel.size()
      // The header itself takes 44 bytes
      val totalAudioLen = size - 44

      // Mono channel mask means one channel, anything else two
      val channels = if (waveConfig.channels == AudioFormat.CHANNEL_IN_MONO) 1 else 2
      // The RIFF size counts everything after its own first 8 bytes, that is, the remaining 36
      // header bytes plus the data. An 88,244-byte file gives data 88,200 and RIFF 88,236.
      val totalDataLen = totalAudioLen + 36
      val byteRate = waveConfig.bytesPerSecond().toLong()
      val waveHeaderBytes =
        buildWaveHeader(
          totalAudioLen,
          totalDataLen,
          waveConfig.sampleRate.toLong(),
          channels,
          byteRate,
          bitsPerSample(waveConfig.audioEncoding),
        )

      // Opened while the input stream is still open, and only to overwrite the header bytes in
      // place.
      RandomAccessFile(File(filePath), "rw").use { writer ->
        writer.seek(0) // Write at the beginning of the file
        writer.write(waveHeaderBytes)
      }
    }
  }
}
