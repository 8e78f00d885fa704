/*
 * Turns audio mode changes reported by an AudioModeSource into interruption begin and end signals.
 * start registers this object with the mode source as its change callback, and stop clears the
 * callback and stops the source.
 */
package app.audio

import android.content.Context
import android.media.AudioManager

class PhoneCallInterruptionHandler : PhoneCallInterruptionSource, ModeChangeCallback {
    private val modeSource: AudioModeSource
    private var callback: InterruptionCallback? = null
    private var isInterrupted: Boolean = false

    constructor(modeSource: AudioModeSource) {
        this.modeSource = modeSource
    }

    override fun stop() {
        callback = null
        modeSource.stop()
    }

    override fun start(context: Context, callback: InterruptionCallback) {
        this.callback = callback
        modeSource.start(context, this)
    }

    fun beginInterruption() {
        isInterrupted = true
        callback?.onInterrupted()
    }

    fun endInterruption() {
        // An end is forwarded only after a begin, so a NORMAL report with no prior call sends
        // nothing.
        if (!isInterrupted) {
            return
        }

        isInterrupted = false
        callback?.onInterruptionEnded()
    }

    override fun onModeChanged(mode: Int) {
        // Ringtone and unlisted modes change nothing. A repeated call mode runs beginInterruption
        // again and forwards another onInterrupted.
        when (mode) {
            AudioManager.MODE_NORMAL -> endInterruption()

            AudioManager.MODE_IN_CALL,
            AudioManager.MODE_IN_COMMUNICATION,
            AudioManager.MODE_CALL_SCREENING,
            AudioManager.MODE_CALL_REDIRECT,
            AudioManager.MODE_COMMUNICATION_REDIRECT -> beginInterruption()
        }
    }
}
