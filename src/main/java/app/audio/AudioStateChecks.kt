package app.audio

import android.content.Context
import android.media.AudioManager

val audioModeCheck: (Context) -> Boolean = { context ->
    isAudioModeActive(context)
}

val recordingCheck: (Context) -> Boolean = { context ->
    isRecordingActive(context)
}

fun isAudioModeActive(context: Context): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Only MODE_NORMAL counts as free. Every other value returns true, including modes not listed
    // here and values added in later platform versions.
    return when (audioManager.mode) {
        // MODE_NORMAL is the mode when Audio is not in use and is ready to be routed to.
        AudioManager.MODE_NORMAL -> false
        // MODE_RINGTONE Audio is being used to ring the user (incoming call ringing)
        AudioManager.MODE_RINGTONE -> true
        // MODE_IN_CALL Audio is in use by a telephony call
        AudioManager.MODE_IN_CALL -> true
        // MODE_IN_COMMUNICATION Audio being used for a VOIP or video call.
        AudioManager.MODE_IN_COMMUNICATION -> true
        // MODE_CALL_SCREENING Audio is in use while a call is being screened
        AudioManager.MODE_CALL_SCREENING -> true
        // MODE_CALL_REDIRECT Audio of a telephony call is being redirected
        AudioManager.MODE_CALL_REDIRECT -> true
        // MODE_COMMUNICATION_REDIRECT Audio of a VoIP call is being redirected
        AudioManager.MODE_COMMUNICATION_REDIRECT -> true
        // any other mode is treated as audio in use
        else -> true
    }
}

/**
 * Returns true for any active recording, which may include this app's own.
 */
fun isRecordingActive(context: Context): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.activeRecordingConfigurations.isNotEmpty()
}
