package com.prinonia.plugin.live

import app.audio.EventFlowEmitter

/**
 * Process-wide emitters shared by all callers, one per kind of value: engine events, engine
 * commands, recording statuses, connection states and shutdown reasons.
 */
abstract class RecordingEvents {
    companion object {
        internal val engineEvents = EventFlowEmitter()
        internal val engineCommands = EventFlowEmitter()
        internal val recordingStatuses = EventFlowEmitter()
        internal val connectionStates = EventFlowEmitter()
        internal val shutdownReasons = EventFlowEmitter()
    }
}
