/*
 * Tells log whether a line targets one session or every open one.
 */
package com.prinonia.plugin.live.logs

import app.session.PrinoniaId

sealed class SessionState {
    object NoSession: SessionState()
    data class CurrentSession(val prinoniaId: PrinoniaId) : SessionState()
}
