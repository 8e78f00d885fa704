package com.prinonia.plugin.live

/**
 * Who paused; RecordingState sets its interrupt flag from UserPause only.
 */
sealed class PauseReason {
    object UserPause : PauseReason()
    object SystemPause : PauseReason()
}
