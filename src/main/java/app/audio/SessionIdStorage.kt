package app.audio

import session.SessionId

/**
 * Persists the current session id so it can be read back later.
 */
interface SessionIdStorage {
  fun saveSessionId(id: SessionId)

  fun loadSessionId(): SessionId
}
