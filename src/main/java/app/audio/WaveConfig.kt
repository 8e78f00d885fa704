package app.audio

import android.media.AudioFormat

/**
 * @property sampleRate Sampling frequency in samples per second.
 * @property channels Channel mask of the recording, such as AudioFormat.CHANNEL_IN_MONO
 * @property audioEncoding AudioFormat encoding of each sample
 */
data class WaveConfig(
  var sampleRate: Int = 44100,
  var channels: Int = AudioFormat.CHANNEL_IN_MONO,
  var audioEncoding: Int = AudioFormat.ENCODING_PCM_16BIT,
)

/**
 * Bytes of PCM per second: for the default 44100 Hz, 16-bit mono, 44100 * 16 * 1 / 8 = 88,200. A mono channel mask
 * means one channel, anything else two.
 */
fun WaveConfig.bytesPerSecond(): Int =
  sampleRate * bitsPerSample(audioEncoding) * (if (channels == AudioFormat.CHANNEL_IN_MONO) 1 else 2) / 8

/**
 * Bits in one sample of an AudioFormat PCM encoding.
 */
fun bitsPerSample(audioEncoding: Int): Int = when (audioEncoding) {
  AudioFormat.ENCODING_PCM_8BIT -> 8
  AudioFormat.ENCODING_PCM_FLOAT -> 32
  else -> 16
}
