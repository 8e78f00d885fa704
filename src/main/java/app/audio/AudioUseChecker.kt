/*
 * Runs one of two callbacks depending on whether audio is busy.
 */
package app.audio

import android.content.Context

class AudioUseChecker(private val context: Context) {
    /**
     * Busy means a non-normal audio mode or any active recording.
     */
    fun runByAudioUse(inUse: () -> Unit, notInUse: () -> Unit) =
        if (audioModeCheck(context) || recordingCheck(context)) {
            inUse()
        } else {
            notInUse()
        }
}
