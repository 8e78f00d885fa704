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
 * Bits in one sample of an AudioFormat PCM encoding.
 */
fun bitsPerSample(audioEncoding: Int): Int = when (audioEncoding) {
  AudioFormat.ENCODING_PCM_8BIT -> 8
  AudioFormat.ENCODING_PCM_FLOAT -> 32
  else -> 16
}
