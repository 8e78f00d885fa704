/*
 * Picks an interruption handler suited to the running Android version, starts it with the given
 * callback, and stops it on request. From API 29 up, silenced-recording detection is combined with
 * phone call detection; below that only phone call detection runs. The session id supplier is
 * handed to the recording detector, which calls it when it needs the id.
 */
package app.audio

import android.content.Context
import android.os.Build

internal class AudioInterruptionManager(
    val callback: InterruptionCallback,
    private val sessionId: () -> Int?
) {

    private var interruptionHandler: InterruptionHandler? = null

    fun start(context: Context) {
        // API 31 and up pairs the recorder check with a mode listener, while 29 and 30 use a mode
        // monitor instead. The result is kept so stop can reach it.
        interruptionHandler = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            createHandlerS(context) //Android 12.0, API level 31 interruption logic for 12.0 >=
        } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.R) {
            createHandlerQ(context) //Android 10.0, API level 29  <= interruption logic for Q
        } else {
            createHandler23(context) // interruption logic below API level 29 (Q)
        })?.also { handler ->
            handler.start(context, callback)
        }
    }

    // pre Q handling
    private fun createHandler23(context: Context): InterruptionHandler? {
        return PhoneCallInterruptionHandler(AudioModeMonitor())
    }

    // Q handling
    private fun createHandlerQ(context: Context): InterruptionHandler? {
        val appInterruption = SilencedRecordingDetector(sessionId)
        val phoneCallInterruption = PhoneCallInterruptionHandler(AudioModeMonitor())

        return CombinedInterruptionHandler(appInterruption, phoneCallInterruption)
    }

    // S handling
    private fun createHandlerS(context: Context): InterruptionHandler? {
        val appInterruption = SilencedRecordingDetector(sessionId)
        val phoneCallInterruption = PhoneCallInterruptionHandler(AudioModeListener())

        return CombinedInterruptionHandler(appInterruption, phoneCallInterruption)
    }

    /**
     * Does nothing before start has created a handler.
     */
    fun stop() {
        interruptionHandler?.stop()
    }
}
