/*
 * Models the lifecycle states of a live recording, with the same variants and fields as the
 * recording cases of LiveEngineUpdate but without its amplitude, error, info, interrupt or network
 * cases.
 */
package com.prinonia.plugin.live

/**
 * Live recording's status
 */
sealed class RecordingStatus {
    data class RecordingStarted(val timestamp: Long, val inputSources: String) : RecordingStatus()
    data class RecordingResumed(val timestamp: Long, val inputSources: String) : RecordingStatus()

    /**
     * Pausing has no timestamp, unlike the RecordingPaused state that follows it.
     */
    data class RecordingPausing(val inputSources: String) : RecordingStatus()

    data class RecordingPaused(
        val timestamp: Long,
        val shouldNotifyUser: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val canResume: Boolean,
        val inputSources: String,
    ) : RecordingStatus()

    data object RecordingStopped : RecordingStatus()
}
