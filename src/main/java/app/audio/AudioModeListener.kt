package app.audio

import android.content.Context
import android.media.AudioManager
import androidx.core.content.getSystemService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AudioModeListener : AudioModeSource, AudioManager.OnModeChangedListener {
  private var listener: ModeChangeCallback? = null
  private var audioManager: AudioManager? = null
  private var executor: ExecutorService? = null

  override fun start(context: Context, listener: ModeChangeCallback) {
    this.listener = listener
    audioManager = context.getSystemService<AudioManager>()
    // Each start creates a new single-thread executor, shut down by stop(). Callbacks run on that
    // thread, not the main thread.
    executor = Executors.newSingleThreadExecutor().also { audioManager?.addOnModeChangedListener(it, this) }
  }

  override fun stop() {
    this.listener = null
    // Unregister before dropping the manager reference.
    audioManager?.removeOnModeChangedListener(this)
    audioManager = null
    executor?.shutdown()
    executor = null
  }

  override fun onModeChanged(mode: Int) {
    listener?.onModeChanged(mode)
  }
}
