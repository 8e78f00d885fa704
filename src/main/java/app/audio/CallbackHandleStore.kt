/*
 * Persists two Long handles, a background one and a user one, in one private SharedPreferences
 * file, each under its own key. Both getters return -1 when nothing has been stored.
 */
package app.audio

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object CallbackHandleStore {
  fun setBackgroundHandle(context: Context, handle: Long) {
    // The androidx edit block applies asynchronously by default, but a following get on the same
    // preferences already sees the new value.
    getPreferences(context).edit {
      putLong("com.prinonia.live.BACKGROUND_HANDLE_KEY", handle)
    }
  }

  fun getBackgroundHandle(context: Context): Long {
    return getPreferences(context).getLong("com.prinonia.live.BACKGROUND_HANDLE_KEY", -1)
  }

  fun setUserHandle(context: Context, handle: Long) {
    getPreferences(context).edit {
      putLong("com.prinonia.live.USER_HANDLE_KEY", handle)
    }
  }

  fun getUserHandle(context: Context): Long {
    return getPreferences(context).getLong("com.prinonia.live.USER_HANDLE_KEY", -1)
  }

  fun getPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences("com_prinonia_live_callback", Context.MODE_PRIVATE)
  }
}
