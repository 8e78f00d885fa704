/*
 * Writes a log entry, tagged with no session, each time the observed lifecycle owner starts or
 * stops, marking the app's move between foreground and background.
 */
package app.audio

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState

class AppLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        LogRecorder.log("AppForegroundBackgroundObserver:onStart --- app moved to the foreground", SessionState.NoSession)
    }
    override fun onStop(owner: LifecycleOwner) {
        LogRecorder.log("AppForegroundBackgroundObserver:onStop --- app moved to the background", SessionState.NoSession)
    }

}
