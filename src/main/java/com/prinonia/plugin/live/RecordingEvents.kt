package com.prinonia.plugin.live

import app.audio.EventFlowEmitter

/**
 * Process-wide emitters shared by all callers, one per recording lifecycle event.
 */
abstract class RecordingEvents {
    companion object {
        val recordingStarted = EventFlowEmitter()
        val recordingStopped = EventFlowEmitter()
        val recordingPaused = EventFlowEmitter()
        val recordingResumed = EventFlowEmitter()
        val recordingInterrupted = EventFlowEmitter()
    }
}
