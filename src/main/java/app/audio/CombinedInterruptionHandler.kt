/*
 * Keeps one flag per source and gates each source's callbacks on the other flag. start wires both
 * sources to the outer callback and must run before any signal can arrive. stop clears the stored
 * callback and stops both sources.
 */
package app.audio

import android.content.Context

/**
 * Merges two sources into one interruption signal. A change is forwarded only while the other
 * source is clear. So the outer callback sees one onInterrupted and one onInterruptionEnded across
 * overlapping interruptions.
 */
class CombinedInterruptionHandler(
    private val appInterruption: RecordingConfigSource,
    private val phoneCallInterruption: PhoneCallInterruptionSource
) : InterruptionHandler {
    private var callback: InterruptionCallback? = null
    /**
     * Flags are updated even when forwarding is suppressed, so a later end from the other source
     * knows whether to forward.
     */
    private var phoneCallActive = false
    private var appInterrupted = false

    override fun stop() {
        callback = null
        appInterruption.stop()
        phoneCallInterruption.stop()
    }

    override fun start(context: Context, callback: InterruptionCallback) {
        this.callback = callback

        appInterruption.start(context, object : InterruptionCallback {
            override fun onInterrupted() {
                appInterrupted = true

                // Example: a call begins and is forwarded, then the app is silenced and that is
                // held back. The call ending while still silenced is held back too. Only the
                // silence ending then forwards onInterruptionEnded.
                if (!phoneCallActive) {
                    callback.onInterrupted()
                }
            }

            override fun onInterruptionEnded() {
                appInterrupted = false

                if (!phoneCallActive) {
                    callback.onInterruptionEnded()
                }
            }
        })

        phoneCallInterruption.start(context, object : InterruptionCallback {
            override fun onInterrupted() {
                phoneCallActive = true

                if (!appInterrupted) {
                    callback.onInterrupted()
                }
            }

            override fun onInterruptionEnded() {
                phoneCallActive = false

                if (!appInterrupted) {
                    callback.onInterruptionEnded()
                }
            }
        })
    }
}
