/*
 * Base class that polls the AudioManager's active recording configurations every 500 ms and passes
 * each changed list to onConfigsChanged on a Default-dispatcher thread. start sets active and
 * launches the polling flow in a scope the instance owns. stop clears active, cancels the scope's
 * children and drops the AudioManager. Subclasses override onConfigsChanged and may extend start
 * and stop, calling super.
 */
package app.audio

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class RecordingMonitor {
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  private var audioManager: AudioManager? = null
  private var active = true

  open fun start(context: Context) {
    active = true
    audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Polls the active recording configurations every 500 ms while active
    flow {
      delay(500)
      while (active) {
        // A null manager is read as an empty list, so subclasses never receive null.
        emit(audioManager?.activeRecordingConfigurations ?: emptyList())
        delay(500)
      }
    }
      .distinctUntilChanged()
      .onEach { configs -> onConfigsChanged(configs) }
      .flowOn(Dispatchers.Default)
      .launchIn(scope)
  }

  open fun stop() {
    active = false
    // Only the polling is cancelled, so a later start() polls again in the same scope.
    scope.coroutineContext.cancelChildren()
    audioManager = null
  }

  abstract fun onConfigsChanged(configs: List<AudioRecordingConfiguration>)
}
