package com.prinonia.plugin.live

/**
 * What paused; RecordingState sets its interrupt flag from InterruptionPause only.
 */
sealed class PauseReason {
    object InterruptionPause : PauseReason()
    object RequestedPause : PauseReason()
}
