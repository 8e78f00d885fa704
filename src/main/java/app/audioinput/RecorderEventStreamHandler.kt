/*
 * Turns recorder state changes into maps on a Flutter event channel. Flutter's onListen stores the
 * sink and onCancel clears it. Every send method builds a map with a "state" key plus a time, file
 * path or flags, then posts it to the main thread through GlobalScope. The sink is read when the
 * posted block runs, not when the send is made, so an event sent just before onCancel is dropped
 * and one sent before onListen never arrives.
 */
package app.audioinput

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sends the offline recorder's events to the Flutter side, as RecordingStateStreamHandler does for
 * the live engine. Events sent while nothing is listening are dropped.
 */
class RecorderEventStreamHandler : EventChannel.StreamHandler {
    /**
     * Null before onListen and after onCancel; every send then does nothing.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun onCancel(events: Any?) {
        eventSink = null
    }

    override fun onListen(events: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Errors go out as event-channel errors, with the ErrorCode name as the code.
     */
    fun sendError(errorCode: String, detail: String) {
        // Same posting as sendEvent, so errors and state events from one thread keep their
        // relative order.
        GlobalScope.launch(Dispatchers.Main) {
            eventSink?.error(errorCode, detail, null)
        }
    }

    fun sendRecording(timeSinceEpoch: Long, inputSources: String) {
        sendEvent(
            mapOf(
                "state" to "recording",
                "start_time_since_epoch" to timeSinceEpoch,
                "inputSourcesList" to inputSources
            )
        )
    }

    fun sendStopped(filePath: String) {
        sendEvent(
            mapOf(
                "state" to "stopped",
                "file_path" to filePath
            )
        )
    }

    /**
     * can_resume_after appears only in paused events; interrupted and interruption_released leave
     * that key out.
     */
    fun sendPaused(
        timeSinceEpoch: Long,
        inputSources: String,
        canResumeAfter: Boolean,
        shouldAutoResume: Boolean,
        showNotification: Boolean
    ) {
        sendEvent(
            mapOf(
                "state" to "paused",
                "pause_time_since_epoch" to timeSinceEpoch,
                "can_resume_after" to canResumeAfter,
                "should_automatically_resume" to shouldAutoResume,
                "should_notify_user" to showNotification,
                "inputSourcesList" to inputSources
            )
        )
    }

    /**
     * Same keys as paused except can_resume_after, under the state interrupted.
     */
    fun sendInterrupted(
        timeSinceEpoch: Long,
        inputSources: String,
        shouldAutoResume: Boolean,
        showNotification: Boolean
    ) {
        sendEvent(
            mapOf(
                "state" to "interrupted",
                "pause_time_since_epoch" to timeSinceEpoch,
                "should_automatically_resume" to shouldAutoResume,
                "should_notify_user" to showNotification,
                "inputSourcesList" to inputSources
            )
        )
    }

    fun sendResumed(timeSinceEpoch: Long, inputSources: String) {
        sendEvent(
            mapOf(
                "state" to "resumed",
                "resume_time_since_epoch" to timeSinceEpoch,
                "inputSourcesList" to inputSources
            )
        )
    }

    /**
     * The time goes under pause_time_since_epoch, the key paused uses, not a resume key, and there
     * is no should_notify_user.
     */
    fun sendInterruptionReleased(timeSinceEpoch: Long, inputSources: String, shouldAutoResume: Boolean) {
        sendEvent(
            mapOf(
                "state" to "interruption_released",
                "pause_time_since_epoch" to timeSinceEpoch,
                "should_automatically_resume" to shouldAutoResume,
                "inputSourcesList" to inputSources
            )
        )
    }

    /**
     * EventSink calls have to run on the platform main thread, so every event is posted there.
     */
    private fun sendEvent(recorderEvent: Map<String, Any?>) {
        // One coroutine per event; blocks posted to Dispatchers.Main from one thread run in
        // posting order, so events from one thread reach Flutter in send order.
        GlobalScope.launch(Dispatchers.Main) {
            eventSink?.success(recorderEvent)
        }
    }
}
