/*
 * Polls AudioManager.mode every 500 ms on a coroutine and reports each change to the registered
 * ModeChangeCallback. start stores the callback, sets active and launches the polling flow in the
 * class's own scope. Null reads, such as those after stop clears audioManager, are dropped by
 * filterNotNull. Only changed modes pass distinctUntilChanged. stop clears active and the
 * callback, then cancels the whole scope.
 */
package app.audio

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class AudioModeMonitor : AudioModeSource {
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  private var listener: ModeChangeCallback? = null
  private var audioManager: AudioManager? = null
  private var active = true

  override fun start(context: Context, listener: ModeChangeCallback) {
    this.listener = listener
    active = true
    audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Polls the audio mode every 500 ms while active
    flow {
      // The first read passes distinctUntilChanged whatever its value, so the mode at start is
      // reported once, about 500 ms later.
      delay(500)
      while (active) {
        emit(audioManager?.mode)
        delay(500)
      }
    }
      .filterNotNull()
      .distinctUntilChanged()
      .onEach { this.listener?.onModeChanged(it) }
      .flowOn(Dispatchers.Default)
      .launchIn(scope)
  }

  override fun stop() {
    active = false
    listener = null
    scope.cancel()
    audioManager = null
  }
}
