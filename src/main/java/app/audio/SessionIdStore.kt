package app.audio

import android.content.Context
import androidx.core.content.edit
import session.SessionId

class SessionIdStore(private val context: Context) : SessionIdStorage {
  override fun saveSessionId(id: SessionId) {
    preferences.edit { putString("live_plugin_session_id_key", id.value) }
  }

  override fun loadSessionId(): SessionId {
    // When nothing has been saved, this returns SessionId("Unknown") instead of failing.
    val value = preferences.getString("live_plugin_session_id_key", "Unknown") ?: "Unknown"
    return SessionId(value)
  }

  /**
   * Fetched again on every access from the stored context.
   */
  private val preferences
    get() = context.getSharedPreferences("live_plugin_session_id", Context.MODE_PRIVATE)
}
