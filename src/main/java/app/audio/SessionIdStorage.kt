/*
 * Contract for saving and loading the current PrinoniaId.
 */
package app.audio

import app.session.PrinoniaId

interface SessionIdStorage {
  fun saveSessionId(id: PrinoniaId)

  fun loadSessionId(): PrinoniaId
}
