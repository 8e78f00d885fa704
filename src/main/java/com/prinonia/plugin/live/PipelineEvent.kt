package com.prinonia.plugin.live

import app.audio.InfoTag
import app.audio.PrinoniaError
import app.session.PrinoniaId

/**
 * Base level definitions for events coming from the live audio recorder
 */
sealed class LiveEvent2 {
    data class RecordingStarted(val recordingId: PrinoniaId, val timestamp: Long, val inputSources: String) : LiveEvent2()

    data class RecordingPausing(val inputSources: String) : LiveEvent2()

    data class RecordingPaused(
        val timestamp: Long,
        val shouldNotifyUser: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val canResume: Boolean,
        val inputSources: String
    ) : LiveEvent2()

    data class RecordingResumed(val timestamp: Long, val inputSources: String) : LiveEvent2()

    data class RecordingStopped(val recordingId: PrinoniaId, val lastChunkId: Int) : LiveEvent2()

    data class AmplitudeUpdated(val amplitude: Int) : LiveEvent2()

    /**
     * Same fields as Error, but a separate type, so a `when` over events can handle the two cases
     * differently.
     */
    data class IgnorableError(
        val recordingId: PrinoniaId,
        val liveEngineError: PrinoniaError,
        val detail: String
    ) : LiveEvent2()

    data class Error(val recordingId: PrinoniaId, val liveEngineError: PrinoniaError, val detail: String) : LiveEvent2()

    data class Info(val infoTag: InfoTag, val text: String) : LiveEvent2()

    /**
     * Sealed with no members of its own, yet a `when` over LiveEvent2 must still cover it to be
     * exhaustive.
     */
    sealed class Empty : LiveEvent2()
}
