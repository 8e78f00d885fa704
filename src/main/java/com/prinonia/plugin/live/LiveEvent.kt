/*
 * Models the events of a live recording as a sealed hierarchy, so a when over LiveEvent can cover
 * every case without an else branch; most events carry the session's PrinoniaId or the current
 * input sources.
 */
package com.prinonia.plugin.live

import app.audio.RecordingError
import app.session.PrinoniaId

sealed class LiveEvent {

    data class RecordingStarted(
        val prinoniaId: PrinoniaId,
        val timestamp: Long,
        val inputSources: String
    ) : LiveEvent()

    data class WavFileCreated(
        val prinoniaId: PrinoniaId,
        val filePath: String
    ) : LiveEvent()

    data class RecordingPausing(
        val inputSources: String
    ) : LiveEvent()

    /**
     * Three separate flags let a consumer tell apart a pause to report to the user, one that can
     * resume, and one to resume automatically.
     */
    data class RecordingPaused(
        val timestamp: Long,
        val shouldNotifyUser: Boolean,
        val canResume: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val inputSources: String
    ) : LiveEvent()

    data class RecordingResumed(
        val timestamp: Long,
        val inputSources: String
    ) : LiveEvent()

    data class RecordingStopped(
        val prinoniaId: PrinoniaId,
        val lastChunkId: Int
    ) : LiveEvent()

    data class AmplitudeUpdated(
        val amplitude: Int
    ): LiveEvent()

    data class Error(
        val prinoniaId: PrinoniaId,
        val waveRecorderError: RecordingError,
        val detail: String = ""
    ): LiveEvent()

    data class IgnorableError(
        val prinoniaId: PrinoniaId,
        val detail: String
    ): LiveEvent()
}
