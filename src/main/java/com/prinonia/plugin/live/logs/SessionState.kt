package com.prinonia.plugin.live.logs

import model.TrintId

/**
 * Where LogRecorder.log sends a line: one session's queue, or every open queue for NoSession.
 */
sealed class SessionState {
    object NoSession: SessionState()
    data class CurrentSession(val prinoniaId: TrintId) : SessionState()
}
