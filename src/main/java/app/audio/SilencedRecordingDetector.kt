/*
 * Turns polled recording-configuration lists into interruption callbacks for the MIC recording
 * whose audio session id comes from the sessionId lambda, read again on each change. A matching
 * config that is silenced reports onInterrupted. So does no match while other recordings are
 * listed. An empty list, or an unsilenced match, ends a reported interruption once, through the
 * interrupted flag.
 */
package app.audio

import android.content.Context
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder

class SilencedRecordingDetector(private val sessionId: () -> Int?) :
  RecordingMonitor(),
  RecordingConfigSource {
  private var callback: InterruptionCallback? = null
  private var interrupted = false

  override fun start(context: Context, interruptionCallback: InterruptionCallback) {
    this.callback = interruptionCallback
    super.start(context)
  }

  override fun stop() {
    callback = null
    super.stop()
  }

  override fun onConfigsChanged(configs: List<AudioRecordingConfiguration>) {
    val currentSessionId = sessionId()
    val config = configs.findMatchingConfig(currentSessionId)

    // No active recordings at all counts as the end of any interruption, not as a new one.
    if (configs.isEmpty()) {
      if (interrupted) {
        callback?.onInterruptionEnded()
        interrupted = false
      }
      return
    }

    when {
      config != null && config.isClientSilenced -> notifyInterruption()
      // onInterrupted fires on every changed list while this holds, even if an interruption was
      // already reported.
      config == null -> notifyInterruption()
      // Our config recording unsilenced again ends a reported interruption.
      interrupted -> {
        callback?.onInterruptionEnded()
        interrupted = false
      }
    }
  }

  fun List<AudioRecordingConfiguration>.findMatchingConfig(
    sessionId: Int?
  ): AudioRecordingConfiguration? {
    // A null session id never matches. For example, with null and another app recording, config is
    // null and onInterrupted fires.
    return find { c ->
      c.clientAudioSource == MediaRecorder.AudioSource.MIC &&
        (sessionId != null && c.clientAudioSessionId == sessionId)
    }
  }

  private fun notifyInterruption() {
    interrupted = true
    callback?.onInterrupted()
  }
}
