/*
 * Persists the value string of a PrinoniaId under one key in a private SharedPreferences file.
 */
package app.audio

import android.content.Context
import androidx.core.content.edit
import app.session.PrinoniaId

class SessionIdStore(private val context: Context) : SessionIdStorage {
  override fun saveSessionId(id: PrinoniaId) {
    preferences.edit { putString("live_plugin_session_id_key", id.value) }
  }

  override fun loadSessionId(): PrinoniaId {
    // When nothing has been saved, this returns PrinoniaId("Unknown") instead of failing.
    val value = preferences.getString("live_plugin_session_id_key", "Unknown") ?: "Unknown"
    return PrinoniaId(value)
  }

  /**
   * Looked up again on each access rather than cached.
   */
  private val preferences
    get() = context.getSharedPreferences("live_plugin_session_id", Context.MODE_PRIVATE)
}
