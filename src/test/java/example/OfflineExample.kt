/*
 * Takes the offline recorder's channel through a whole recording cycle against a real
 * OfflineAudioRecorderBoundService built by Robolectric, whose binder is registered for the
 * service intent. Each call is followed by a wait for the event carrying the expected state, and
 * the stopped event supplies the file path.
 */
package example

import android.content.ComponentName
import android.content.Intent
import com.prinonia.plugin.offline_audio_recorder.OfflineAudioRecorderBoundService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost

/** Records, pauses, resumes and stops on the offline recorder's channel, printing each event and the file path. */
internal fun offlineExample(host: FlutterHost) {
    val app = RuntimeEnvironment.getApplication()
    // Android would create the bound service; Robolectric connects bindService only to a binder registered for the intent.
    val service = Robolectric.buildService(OfflineAudioRecorderBoundService::class.java).create()
    val intent = Intent(app, OfflineAudioRecorderBoundService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, OfflineAudioRecorderBoundService::class.java), service.get().onBind(intent))
    // Listening starts before startRecording so no state event is missed.
    host.listen("offline_audio_recorder/events/result")

    // Returns the first event with that state; printEvents then clears the list, so the next wait
    // sees only newer events. waitUntil runs the main looper, where the events arrive.
    fun awaitState(state: String): Map<*, *> {
        host.waitUntil { host.events.any { (it.second as? Map<*, *>)?.get("state") == state } }
        return host.events.firstNotNullOf { (it.second as? Map<*, *>)?.takeIf { event -> event["state"] == state } }
            .also { host.printEvents() }
    }

    host.show("offline_audio_recorder", "getRootFolderPath")
    host.show("offline_audio_recorder", "startRecording", mapOf("fileId" to "example"))
    awaitState("recording")
    host.show("offline_audio_recorder", "pauseRecording")
    awaitState("paused")
    host.show("offline_audio_recorder", "resumeRecording")
    awaitState("resumed")
    host.show("offline_audio_recorder", "stopRecording")
    // Android calls onUnbind when the last client unbinds; Robolectric doesn't, so the example does.
    service.unbind()
    // Robolectric's MediaRecorder writes no bytes, so the file is named but empty here.
    println("recorded file: ${awaitState("stopped")["file_path"]}")
}
