/*
 * Thread-safe map of session id to start data; add overwrites an existing id, and all returns a
 * snapshot copy that later changes do not touch.
 */
package sessions

import app.session.PrinoniaId
import java.util.concurrent.ConcurrentHashMap

/**
 * The live sessions started in this process whose stop request has not been answered yet.
 */
class ActiveSessions {
    private val sessions = ConcurrentHashMap<PrinoniaId, SessionStart>()

    fun add(prinoniaId: PrinoniaId, sessionStart: SessionStart) {
        sessions[prinoniaId] = sessionStart
    }

    fun remove(prinoniaId: PrinoniaId) {
        sessions.remove(prinoniaId)
    }

    fun all(): Map<PrinoniaId, SessionStart> = sessions.toMap()
}
