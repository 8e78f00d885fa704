package com.prinonia.plugin.live

import app.audio.EventFlowEmitter

/**
 * Process-wide emitters shared by all callers, one per recording lifecycle event.
 */
abstract class RecordingEvents {
    companion object {
        internal val recordingStarted = EventFlowEmitter()
        internal val recordingStopped = EventFlowEmitter()
        internal val recordingPaused = EventFlowEmitter()
        internal val recordingResumed = EventFlowEmitter()
        internal val recordingInterrupted = EventFlowEmitter()
    }
}
