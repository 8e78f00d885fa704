/*
 * Events a live recording emits, each a data class carrying its own payload. Start and stop carry
 * the session's PrinoniaId, and stop also carries the last chunk number. Start, pause and resume
 * carry the input sources as one string, and all but RecordingPausing carry a timestamp.
 */
package com.prinonia.plugin.live

import app.audio.InfoTag
import app.audio.PrinoniaError
import app.session.PrinoniaId

/**
 * Base level definitions for events coming from the live audio recorder
 */
sealed class PipelineEvent {
    data class RecordingStarted(val recordingId: PrinoniaId, val timestamp: Long, val inputSources: String) : PipelineEvent()

    /**
     * Carries only the input sources, with no timestamp or flags.
     */
    data class RecordingPausing(val inputSources: String) : PipelineEvent()

    /**
     * Three flags: whether to tell the user, whether resuming happens by itself, and whether
     * resuming is possible at all.
     */
    data class RecordingPaused(
        val timestamp: Long,
        val shouldNotifyUser: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val canResume: Boolean,
        val inputSources: String
    ) : PipelineEvent()

    data class RecordingResumed(val timestamp: Long, val inputSources: String) : PipelineEvent()

    data class RecordingStopped(val recordingId: PrinoniaId, val lastChunkId: Int) : PipelineEvent()

    data class AmplitudeUpdated(val amplitude: Int) : PipelineEvent()

    /**
     * Same fields as Error, but a separate type, so a `when` over events can handle the two cases
     * differently.
     */
    data class IgnorableError(
        val recordingId: PrinoniaId,
        val liveEngineError: PrinoniaError,
        val detail: String
    ) : PipelineEvent()

    data class Error(val recordingId: PrinoniaId, val liveEngineError: PrinoniaError, val detail: String) : PipelineEvent()

    data class Info(val infoTag: InfoTag, val text: String) : PipelineEvent()

    /**
     * Sealed with no members of its own, yet a `when` over PipelineEvent must still cover it to be
     * exhaustive.
     */
    sealed class InterruptRecording : PipelineEvent()
}
