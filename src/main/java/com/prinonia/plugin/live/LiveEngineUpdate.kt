/*
 * Defines the closed set of updates a live engine reports: amplitude levels, errors tied to a
 * PrinoniaId, info messages, recording lifecycle changes and network state. Because the class is
 * sealed, a `when` over it can be exhaustive.
 */
package com.prinonia.plugin.live

import app.audio.PrinoniaError
import app.session.PrinoniaId

sealed class LiveEngineUpdate {
    data class Amplitude(val amplitude: Int) : LiveEngineUpdate()
    data class Error(val prinoniaId: PrinoniaId, val error: PrinoniaError, val errorMessage: String?) :
        LiveEngineUpdate()

    data class Info(val message: String) : LiveEngineUpdate()
    data class RecordingStarted(val timestamp: Long, val inputSources: String) : LiveEngineUpdate()
    data class RecordingResumed(val timestamp: Long, val inputSources: String) : LiveEngineUpdate()
    data class RecordingPausing(val inputSources: String) : LiveEngineUpdate()
    data class RecordingPaused(
        val timestamp: Long,
        val shouldNotifyUser: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val canResume: Boolean,
        val inputSources: String,
    ) : LiveEngineUpdate()

    /**
     * Events with no payload are data objects, so each is a single instance with value-style
     * equality and a readable toString.
     */
    data object InterruptRecording : LiveEngineUpdate()
    data object RecordingStopped : LiveEngineUpdate()
    data object NetworkOffline : LiveEngineUpdate()
    data object NetworkReconnecting : LiveEngineUpdate()
}
