/*
 * Sends recording state changes to a Flutter event channel as maps with a "state" key plus fields
 * for that state. The sink is held between onListen and onCancel. Each send is posted to the main
 * thread and dropped if no listener is attached by then.
 */
package app.audio

import app.session.PrinoniaId
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordingStateStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onCancel(events: Any?) {
        eventSink = null
    }

    override fun onListen(events: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun sendDisconnected(){
        sendEvent(
            mapOf(
                "state" to "disconnected"
            )
        )
    }

    fun sendInterrupted(){
        sendEvent(
            mapOf(
                "state" to "interrupted"
            )
        )
    }

    /**
     * A null message is sent as an empty string, and the id is sent as its value property.
     */
    fun sendError(prinoniaId: PrinoniaId, errorType: String, errorMessage: String?) {
        sendEvent(
            mapOf(
                "state" to "error",
                "error_type" to errorType,
                "error_message" to (errorMessage ?: ""),
                "prinonia_id" to prinoniaId.value,
            )
        )
    }

    fun sendUpdate(message: String) {
        sendEvent(
            mapOf(
                "state" to "update",
                "update_message" to message,
            )
        )
    }

    fun sendReconnecting(){
        sendEvent(
            mapOf(
                "state" to "reconnecting",
            )
        )
    }

    /**
     * Key names differ from parameter names: showNotification goes out as should_notify_user and
     * shouldAutoResume as should_automatically_resume.
     */
    fun sendPaused(
        timeSinceEpoch: Long,
        showNotification: Boolean,
        shouldAutoResume: Boolean,
        canResumeAfter: Boolean,
        inputSources: String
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
     * Input sources travel as a single string under inputSourcesList, not as a list.
     */
    fun sendPausing(inputSources: String) {
        sendEvent(
            mapOf(
                "state" to "pausing",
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
     * Timestamps go out as Long under a key for each state: start_time_since_epoch here,
     * resume_time_since_epoch and pause_time_since_epoch in the resumed and paused events.
     */
    fun sendRecordingStarted(timeSinceEpoch: Long, inputSources: String) {
        sendEvent(
            mapOf(
                "state" to "recording_started",
                "start_time_since_epoch" to timeSinceEpoch,
                "inputSourcesList" to inputSources
            )
        )
    }

    fun sendRecordingStopped() {
        sendEvent(
            mapOf(
                "state" to "recording_stopped"
            )
        )
    }


    /**
     * Every public send builds its map and routes through here, so values must be types the
     * Flutter codec accepts, such as String, Long and Boolean.
     */
    private fun sendEvent(recordingState: Map<String, Any?>) {
        GlobalScope.launch(Dispatchers.Main) {
            // The sink is read when the coroutine runs, not when the send was called, so an event
            // queued just before onCancel is dropped.
            eventSink?.success(recordingState)
        }
    }
}
