/*
 * E.g. PrinoniaId("first") with a 1-second segment maps to "first" to 1; distinct ids keep
 * distinct keys.
 */
package session

import app.session.PrinoniaId
import sessions.SessionStart

/**
 * Turns the active sessions into the map Flutter reads: prinoniaId to its registered length.
 */
object SessionLengthsMapper {
    fun map(sessions: Map<PrinoniaId, SessionStart>): Map<String, Int> =
        sessions.entries.associate { (prinoniaId, start) -> prinoniaId.value to start.segmentDurationInSeconds }
}
