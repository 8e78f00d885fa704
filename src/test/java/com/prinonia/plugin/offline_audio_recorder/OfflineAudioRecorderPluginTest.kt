/*
 * Runs the `offline_audio_recorder` plugin on a FlutterHost, with its bound service built by
 * Robolectric and registered as the binder for its bind intent. Tests call the plugin's methods
 * and read its events from the events channel; `states()` turns each event into its state name or,
 * for plain string events, into the string itself. Calls and other apps' recordings are simulated
 * through the shadowed AudioManager, and the foreground and scheduled notifications are read from
 * the shadowed NotificationManager. Every test that starts recording ends with `stop()`, so that
 * the service is unbound. The last test drives SilencedRecordingDetector directly with its own
 * callback.
 */
package com.prinonia.plugin.offline_audio_recorder

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import app.audio.InterruptionCallback
import app.audio.SilencedRecordingDetector
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import testing.FlutterHost
import testing.PausableMediaRecorder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class OfflineAudioRecorderPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Counts up from 0 and is incremented before use, so the headset below gets id 1, and later
     * devices get 2, 3 and so on.
     */
    private var deviceIds = 0
    // The builder keeps only types that are also output types; USB and BLE headsets are.
    private val headset = device(AudioDeviceInfo.TYPE_USB_HEADSET)
    /**
     * Created once per test instance; `setUp` registers its binder, and `stop()` unbinds it.
     */
    private val service = Robolectric.buildService(OfflineAudioRecorderBoundService::class.java).create()
    private lateinit var host: FlutterHost

    // The builder numbers every device 0; each gets an id of its own, as on a phone.
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Walks the device's private port handle to set its id, the value `AudioDeviceInfo.id`
        // later returns.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", ++deviceIds)
    }

    @Before
    fun setUp() {
        shadowOf(audioManager).setInputDevices(listOf(headset))
        // Robolectric connects bindService only to a binder registered for the intent.
        val intent = Intent(app, OfflineAudioRecorderBoundService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, OfflineAudioRecorderBoundService::class.java), service.get().onBind(intent))
        host = FlutterHost()
        host.listen(EVENTS)
    }

    private fun call(method: String, arguments: Any? = null) = host.call("offline_audio_recorder", method, arguments)

    /**
     * Map events give their "state"; plain string events, such as the microphone-in-use message,
     * stand as they are.
     */
    private fun states() = host.events.map { (it.second as? Map<*, *>)?.get("state") ?: it.second }

    private fun event(state: String): Map<*, *> {
        host.waitUntil { state in states() }
        // Takes the latest matching event, so after an input change the newest list is the one
        // read.
        return host.events.mapNotNull { it.second as? Map<*, *> }.last { it["state"] == state }
    }

    /**
     * Parses the JSON list in an event into [id as Int, type name, isValid] triples.
     */
    private fun inputs(event: Map<*, *>) = JSONArray(event["inputSourcesList"] as String).let { list ->
        (0 until list.length()).map { list.getJSONObject(it).run { listOf(getString("inputId").toInt(), getString("inputType"), getBoolean("isValid")) } }
    }

    private fun start() {
        assertEquals(FlutterHost.Answer("success", null), call("startRecording", mapOf("fileId" to "f1")))
        event("recording")
    }

    /** Robolectric's unbindService doesn't reach onUnbind, so the service is unbound as Android would. */
    private fun stop(): Map<*, *> {
        assertEquals(FlutterHost.Answer("success", null), call("stopRecording"))
        service.unbind()
        return event("stopped")
    }

    private fun mode(mode: Int) { audioManager.mode = mode }

    /** Events that nothing should send: waits a bounded while, then checks none came. */
    private fun assertNoEventsAfter(action: () -> Unit) {
        host.events.clear()
        action()
        // About half a second of sleeping and idling, so that late posted work has its chance to
        // send something.
        repeat(10) { Thread.sleep(50); host.idle() }
        assertEquals(emptyList<Any?>(), states())
    }

    private fun title(id: Int) = notifications.getNotification(id)?.let { shadowOf(it).contentTitle.toString() }

    @Test
    fun startRecordingGoesToTheForegroundAndSendsTheInputList() {
        assertEquals("invalidArgs", call("startRecording", mapOf("other" to "x")).kind)
        start()
        assertEquals(listOf(listOf(headset.id, "USB HEADSET", true)), inputs(event("recording")))
        // Id 1 is the foreground notification; `title(1)` later reads its changes.
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("Recording in progress", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentTitle)
        stop()
    }

    @Test
    fun startRecordingWithTheMicrophoneInUseSendsMicInUseAndDoesNotRecord() {
        mode(AudioManager.MODE_IN_COMMUNICATION)
        call("startRecording", mapOf("fileId" to "f1"))
        // A refused start sends a plain string event, not a map with a state.
        host.waitUntil { states() == listOf("MicInUse: Microphone in use.") }
        // Another app recording counts as in use too.
        mode(AudioManager.MODE_NORMAL)
        shadowOf(audioManager).setActiveRecordingConfigurations(listOf(
            shadowOf(audioManager).createActiveRecordingConfiguration(7, MediaRecorder.AudioSource.MIC, "other.app")), false)
        call("startRecording", mapOf("fileId" to "f1"))
        host.waitUntil { states().size == 2 }
        assertEquals(listOf("MicInUse: Microphone in use.", "MicInUse: Microphone in use."), states())
        // No foreground notification ever posted proves the recorder never started.
        assertNull(shadowOf(service.get()).lastForegroundNotification)
    }

    @Test
    fun pauseAndResumeSendTheirEventsAndSwitchThePersistentNotification() {
        start()
        call("pauseRecording")
        val paused = event("paused")
        // This order is resume-by-hand, automatic resume, notify: a user's pause can be resumed,
        // and nothing is automatic or shown to the user.
        assertEquals(listOf(true, false, false), listOf(paused["can_resume_after"], paused["should_automatically_resume"], paused["should_notify_user"]))
        assertEquals("Recording paused", title(1))
        call("resumeRecording")
        // The resume event carries the input list as well, with just the headset.
        assertEquals(listOf(headset.id, "USB HEADSET", true), inputs(event("resumed")).single())
        assertEquals("Recording in progress", title(1))
        stop()
    }

    @Test
    fun anInterruptionPausesTheRecorderAndItsEndReleasesIt() {
        start()
        host.events.clear()
        mode(AudioManager.MODE_IN_CALL)
        val interrupted = event("interrupted")
        assertEquals(listOf(true, true), listOf(interrupted["should_automatically_resume"], interrupted["should_notify_user"]))
        // The service shows the paused notification after the recorder has sent its event.
        host.waitUntil { title(1) == "Recording paused" }
        assertTrue(PausableMediaRecorder.paused)
        mode(AudioManager.MODE_NORMAL)
        val released = event("interruption_released")
        assertFalse(PausableMediaRecorder.paused)
        assertEquals(true, released["should_automatically_resume"])
        // The release keeps the pause time of the interruption it ends.
        assertEquals(interrupted["pause_time_since_epoch"], released["pause_time_since_epoch"])
        assertEquals(listOf("interrupted", "interruption_released"), states())
        stop()
    }

    @Test
    fun stopRecordingSendsTheM4aPathUnderTheRootFolderAndReleasesTheRecorder() {
        start()
        val root = call("getRootFolderPath").value as String
        val path = stop()["file_path"] as String
        // \Q and \E quote the root folder so its characters match literally; the file name is
        // "Recording " with the date and time to the minute, then ".m4a".
        assertTrue(path, Regex("""\Q$root/f1/\ERecording \d{4}-\d\d-\d\d \d\d-\d\d\.m4a""").matches(path))
        assertTrue(File(root, "f1").isDirectory)
        // Released: neither input changes nor calls reach the stopped recorder.
        assertNoEventsAfter {
            // Neither a new device nor a call may send anything once the recorder is released.
            shadowOf(audioManager).addInputDevice(device(AudioDeviceInfo.TYPE_BLE_HEADSET), true)
            mode(AudioManager.MODE_IN_CALL)
        }
        // The stopped recorder ignored the call, so the notification title never switched to
        // paused.
        assertEquals("Recording in progress", title(1))
    }

    @Test
    fun scheduleNotificationPostsTitleAndTextOnTheHighPriorityChannel() {
        start()
        assertEquals("invalidArgs", call("scheduleNotification", mapOf("notificationTitle" to "T")).kind)
        assertEquals(FlutterHost.Answer("success", null), call("scheduleNotification", mapOf("notificationTitle" to "T", "notificationBody" to "B")))
        // The scheduled notification gets id 2, separate from the foreground notification at id 1.
        val posted = notifications.getNotification(2)
        assertEquals(listOf("T", "B", "recorder_high_priority"), listOf(shadowOf(posted).contentTitle, shadowOf(posted).contentText, posted.channelId))
        stop()
    }

    @Test
    fun changeInputSourceAnswersSuccessForAListedIdAndAnErrorOtherwise() {
        // Before any recording the answer is still a success on the channel, carrying a failure
        // map as its value.
        assertEquals(mapOf("success" to false, "error" to "Something went wrong"), call("changeInputSource", mapOf("inputId" to "${headset.id}")).value)
        start()
        host.events.clear()
        // A listed id while recording succeeds and sends a new `recording` event with the input
        // list.
        assertEquals(mapOf("success" to true), call("changeInputSource", mapOf("inputId" to "${headset.id}")).value)
        event("recording")
        // The error text is the NumberFormatException message from parsing "abc" as a number.
        assertEquals(mapOf("success" to false, "error" to "For input string: \"abc\""), call("changeInputSource", mapOf("inputId" to "abc")).value)
        stop()
    }

    // The rules the jobs rest on.

    @Test
    fun aUserPauseOutlastsAnInterruptionThatIsReportedOnceAndKeepsThePauseTime() {
        start()
        host.events.clear()
        call("pauseRecording")
        val paused = event("paused")
        mode(AudioManager.MODE_IN_CALL)
        val interrupted = event("interrupted")
        // Going from one call mode to another keeps the interruption open, so no second
        // `interrupted` is sent.
        mode(AudioManager.MODE_IN_COMMUNICATION)
        mode(AudioManager.MODE_NORMAL)
        val released = event("interruption_released")
        // The user's pause still holds the recorder after the interruption ends, and neither event
        // asks for an automatic resume.
        assertTrue(PausableMediaRecorder.paused)
        assertEquals(listOf("paused", "interrupted", "interruption_released"), states())
        assertEquals(listOf(false, false), listOf(interrupted["should_automatically_resume"], released["should_automatically_resume"]))
        assertEquals(paused["pause_time_since_epoch"], interrupted["pause_time_since_epoch"])
        // After a resume the next pause takes a fresh time.
        call("resumeRecording")
        val resumed = event("resumed")
        // Lets the clock move past the resume time before the next pause is taken.
        Thread.sleep(5)
        host.events.clear()
        call("pauseRecording")
        // The new pause time is not earlier than the resume, so it is not the first pause's time.
        assertTrue((event("paused")["pause_time_since_epoch"] as Long) >= resumed["resume_time_since_epoch"] as Long)
        stop()
    }

    @Test
    fun theInputListHasOneEntryPerTypeAndChangesGoOutOnlyWhileRecording() {
        // A second USB headset and a BLE headset get ids 2 and 3; the headset field already holds
        // id 1.
        val second = device(AudioDeviceInfo.TYPE_USB_HEADSET)
        val ble = device(AudioDeviceInfo.TYPE_BLE_HEADSET)
        shadowOf(audioManager).setInputDevices(listOf(headset, second))
        start()
        // With no routed device, a later device of a type doesn't replace the first.
        assertEquals(listOf(listOf(headset.id, "USB HEADSET", true)), inputs(event("recording")))
        host.events.clear()
        shadowOf(audioManager).addInputDevice(ble, true)
        assertEquals(listOf(headset.id, ble.id), inputs(event("recording")).map { it[0] })
        // The added BLE entry is listed, but with isValid false.
        assertEquals(false, inputs(event("recording"))[1][2])
        call("pauseRecording")
        event("paused")
        // While paused, removing a device sends no event at all.
        assertNoEventsAfter { shadowOf(audioManager).removeInputDevice(ble, true) }
        stop()
    }

    @Test
    fun aRestartedDetectorReportsOurSilencedRecordingAndTheEndOfItsSilence() {
        val calls = CopyOnWriteArrayList<String>()
        val callback = object : InterruptionCallback {
            override fun onInterrupted() { calls.add("interrupted") }
            override fun onInterruptionEnded() { calls.add("ended") }
        }
        // A recording configuration owned by this app's package, using the same 5 that the
        // detector's lambda returns, with its silenced flag set by reflection.
        fun ours(silenced: Boolean) = listOf(shadowOf(audioManager).createActiveRecordingConfiguration(5, MediaRecorder.AudioSource.MIC, app.packageName)
            .also { ReflectionHelpers.setField(it, "mClientSilenced", silenced) })
        val detector = SilencedRecordingDetector { 5 }
        detector.start(app, callback)
        detector.stop()
        // A detector stopped once and started again must still report.
        detector.start(app, callback)
        shadowOf(audioManager).setActiveRecordingConfigurations(ours(true), false)
        // Polls until the silenced configuration has been reported exactly once.
        FlutterHost.poll { calls == listOf("interrupted") }
        shadowOf(audioManager).setActiveRecordingConfigurations(ours(false), false)
        // Unsilencing the same configuration ends the interruption, and the callback records
        // "ended".
        FlutterHost.poll { calls == listOf("interrupted", "ended") }
        detector.stop()
    }

    private companion object {
        const val EVENTS = "offline_audio_recorder/events/result"
    }
}
