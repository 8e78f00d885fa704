/*
 * Runs whole live sessions through the `live` method channel on a FlutterHost and checks the state
 * events, the `update` lines, the amplitude stream, the requests and chunks the server received,
 * and the engine's WorkManager job. Each test starts a session with `start`. It then drives
 * pauses, input changes, calls or other apps' recordings through the shadowed AudioManager, and
 * reads the resulting events by index. An index taken from `events().size` before a command makes
 * `event(state, from)` skip older events of the same state. The last tests exercise the
 * chunk-index helpers and the Ogg converter directly, without a session.
 */
package com.prinonia.plugin.live

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audio.ChunkState
import app.session.PrinoniaId
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import testing.FlutterHost
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** A live session through the `live` channel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTest : LiveChannelTest() {
    /**
     * Shared by the tests: changing its mode or its active recording configurations is how calls
     * and other apps' recordings are simulated.
     */
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()
    /**
     * Lazy so it is built from the same shadow only when a test needs another app holding the
     * microphone.
     */
    private val otherAppRecording by lazy { shadowOf(audioManager).createActiveRecordingConfiguration(7, MediaRecorder.AudioSource.MIC, "other.app") }

    @Before
    fun headsetAndAmplitude() {
        // The headset is the only input device, so its id is the one `changeInputSource` can name.
        shadowOf(audioManager).setInputDevices(listOf(headset))
        host.listen("live/amplitude")
    }

    /**
     * Keeps only events that carry an `update_message`, the info lines the engine reports.
     */
    private fun updates() = events().mapNotNull { it["update_message"] as String? }

    /** The first event in that state from the index on, waiting for it. */
    private fun event(state: String, from: Int = 0): Map<*, *> {
        // Waits, up to the bound, until the state appears at or after `from`, then returns the
        // first such event, so a later duplicate is never picked over the earliest one.
        host.runUntil(30_000) { states().drop(from).contains(state) }
        return events().drop(from).first { it["state"] == state }
    }

    /**
     * Always in the order notify, resume-by-hand, automatic resume; for example, a user's pause
     * gives [false, true, false].
     */
    private fun flags(paused: Map<*, *>) = listOf("should_notify_user", "can_resume_after", "should_automatically_resume").map { paused[it] }

    /** One presigned URL in the start answer: later chunks need `<endpoint>/presigned-urls`. */
    private fun start(id: String) {
        // With `presignedUrls = 1` only chunk 0 has a URL in the answer, which forces the later
        // presigned-URL requests the session test checks.
        assertEquals(FlutterHost.Answer("success", null), live("start", server.liveStartArguments(id, presignedUrls = 1)))
        event("recording_started")
    }

    /** Nothing in that state arrives within a bounded while. */
    private fun assertNoEvent(state: String, from: Int) {
        // The wait is expected to run out, so whatever runUntil raises then is absorbed and only
        // the check below decides.
        runCatching { host.runUntil(1_500) { states().drop(from).contains(state) } }
        assertFalse(states().drop(from).contains(state))
    }

    @Test
    fun startWithAnArgumentMissingAnswersInvalidArgsAndStopBeforeStartOnlyLogs() {
        // Both a missing key and a non-numeric duration are refused before anything starts, so the
        // following stop has no session to end.
        assertEquals("invalidArgs", live("start", server.liveStartArguments("s0") - "osVersion").kind)
        assertEquals("invalidArgs", live("start", server.liveStartArguments("s0") + ("segmentDurationInSeconds" to "one")).kind)
        assertEquals(FlutterHost.Answer("success", null), live("stop"))
        assertNoEvent("recording_stopped", 0)
        assertEquals(emptyList<Any>(), states())
        assertEquals(emptyList<Any>(), server.requests())
        assertEquals(emptyList<Any>(), engineWork())
        // An empty map, not an error, when no session was ever started.
        assertEquals(FlutterHost.Answer("success", emptyMap<String, Int>()), live("getActiveSessionLengths"))
    }

    @Test
    fun checkIfMicrophoneInUseAnswersFromTheAudioModeAndActiveRecordings() {
        assertEquals(FlutterHost.Answer("success", false), live("checkIfMicrophoneInUse"))
        // A communication audio mode alone counts as in use; setting it back to normal isolates
        // the next check to active recordings.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        assertEquals(FlutterHost.Answer("success", true), live("checkIfMicrophoneInUse"))
        audioManager.mode = AudioManager.MODE_NORMAL
        shadowOf(audioManager).setActiveRecordingConfigurations(listOf(otherAppRecording), false)
        assertEquals(FlutterHost.Answer("success", true), live("checkIfMicrophoneInUse"))
    }

    /** start, pause, resume, changeInputSource, stop and getActiveSessionLengths in one session. */
    @Test
    fun aSessionRecordsPausesResumesChangesInputAndStopsWithEverythingOnTheServer() {
        // Registered before the start so the fatal-errors isolate is ready when the input change
        // below reports its error.
        val fatalReports = backgroundIsolateReports()
        start("s1")
        // The engine worker went to the foreground: WorkManager's foreground service got its ongoing microphone notification.
        val foreground = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "ACTION_START_FOREGROUND" }
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, foreground.getIntExtra("KEY_FOREGROUND_SERVICE_TYPE", 0))
        assertTrue(foreground.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java)!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(FlutterHost.Answer("success", mapOf("s1" to 1)), live("getActiveSessionLengths"))
        // The earlier `start` already waited for this event; this asserts on its payload, the list
        // of input sources.
        assertTrue(event("recording_started").containsKey("inputSourcesList"))
        // Info lines as `update` events: the recording, each chunk's encoding and its upload.
        host.runUntil(30_000) { updates().any { it.contains("chunk 1, upload took") } }
        assertTrue(updates().any { it.startsWith("voice recording started") })
        assertTrue(updates().any { it.contains("chunk 1, pcm: ") })
        // A sine of peak 8000 gives peak levels of about 8000.
        assertTrue(host.events.filter { it.first == "live/amplitude" }.map { it.second as Int }.max() in 7_900..8_000)
        // Chunk 0 used the start answer's URL; chunk 1 asked the endpoint for its own and the batch after it.
        assertEquals("""{"prinoniaId":"s1","fileNo":"0000000001","batchAhead":100}""", server.requests("/presigned-urls").first().body)
        assertTrue(server.requests("/presigned-urls").none { it.body.contains("0000000000") })

        val pausing = events().size
        live("pause")
        event("pausing", pausing)
        // A user's pause can be resumed; nothing to tell the user, no automatic resume.
        assertEquals(listOf(false, true, false), flags(event("paused", pausing)))
        val chunksWhenPaused = server.chunks("s1").size
        // Resumed at once on "paused": recording goes on into new chunks.
        live("resume")
        event("resumed", pausing)
        // At least one chunk past the count at the pause proves recording went on after the
        // resume.
        host.runUntil(30_000) { server.chunks("s1").size >= chunksWhenPaused + 1 }

        val inputChange = events().size
        assertEquals(FlutterHost.Answer("success", null), live("changeInputSource", mapOf("inputId" to headset.id.toString())))
        event("recording_started", inputChange)
        // A non-numeric id is reported to the background isolate as an ignorable Microphone error, not as a session error.
        assertEquals(FlutterHost.Answer("success", null), live("changeInputSource", mapOf("inputId" to "usb")))
        // Waits until the background isolate's handler has collected a report; `single` then
        // proves only one was sent.
        host.runUntil(10_000) { fatalReports.isNotEmpty() }
        assertEquals(listOf("s1", "Microphone"), fatalReports.single().let { listOf(it["prinoniaId"], it["liveFailureType"]) })
        val chunksAfterInputChange = server.chunks("s1").size
        host.runUntil(30_000) { server.chunks("s1").size > chunksAfterInputChange }

        // The first stop request fails with 503: the session stays listed until one is answered.
        server.refuse("/stop-live-engine", 503, 1)
        live("stop")
        event("recording_stopped", inputChange)
        host.runUntil(30_000) { server.requests("/stop-live-engine").isNotEmpty() }
        // Right after the refused stop the session is still listed with its length of 1.
        assertEquals(FlutterHost.Answer("success", mapOf("s1" to 1)), live("getActiveSessionLengths"))
        // Polls until the retried stop is answered and the session leaves the list.
        host.runUntil(60_000) { live("getActiveSessionLengths").value == emptyMap<String, Int>() }

        val chunks = server.chunks("s1")
        // Chunk names must run from 0 with no gaps, which is why the last segment below is
        // `chunks.size - 1`.
        assertEquals((0 until chunks.size).map { "chunk-%010d.ogg".format(it) }, chunks.map { it.name })
        // Every chunk must begin with the Ogg capture pattern "OggS".
        assertTrue(chunks.all { it.inputStream().use { input -> String(input.readNBytes(4)) } == "OggS" })
        assertEquals("""{"prinoniaId":"s1","lastMediaSegment":"%010d"}""".format(chunks.size - 1), server.requests("/stop-live-engine").last().body)
        // The engine's work ends as SUCCEEDED only after the stop and the uploads are done, so the
        // log and the local folder are checked after it.
        host.runUntil(60_000) { engineWork().single().state == WorkInfo.State.SUCCEEDED }
        val log = GZIPInputStream(server.log("s1")!!.inputStream()).bufferedReader().readText()
        assertTrue(log.contains("build number: 7, device model: robolectric, OS version: 35"))
        assertTrue(log.contains("stopping live engine"))
        // Every local chunk file has been removed once uploaded.
        assertEquals(emptyList<String>(), File(app.filesDir, "live").list()!!.toList())
        assertFalse("error" in states())
    }

    /** A call (audio mode) and a silenced recording (another app records) pause with their flags; their ends republish the pause. */
    @Test
    fun interruptionsPauseWithTheirFlagsAndAResumeIsRefusedWhileTheMicIsHeld() {
        start("s2")
        // A call mode pauses the running session without any command.
        audioManager.mode = AudioManager.MODE_IN_CALL
        // An interruption: the user is told, no resume by hand or automatically until it ends.
        assertEquals(listOf(true, false, false), flags(event("paused")))
        val afterPause = events().size
        live("resume")
        // The refused resume is reported only as an update line, and no `resumed` event follows.
        host.runUntil(10_000) { updates().any { it.startsWith("Mic is currently used by other app") } }
        assertNoEvent("resumed", afterPause)
        audioManager.mode = AudioManager.MODE_NORMAL
        // The call's end republishes the pause: now to be resumed automatically.
        assertEquals(listOf(false, false, true), flags(event("paused", afterPause)))
        live("resume")
        // The index is taken before `resumed` arrives, so the next `paused` searched from it is
        // the one caused by the silenced recording.
        val resumed = states().size.also { event("resumed", afterPause) }

        shadowOf(audioManager).setActiveRecordingConfigurations(listOf(otherAppRecording), false)
        assertEquals(listOf(true, false, false), flags(event("paused", resumed)))
        val silenced = events().size
        // Clearing the other app's recording ends the silencing and republishes the pause with
        // automatic resume.
        shadowOf(audioManager).setActiveRecordingConfigurations(emptyList(), false)
        assertEquals(listOf(false, false, true), flags(event("paused", silenced)))

        // A stop while paused still ends the recording and sends the stop request that names the last chunk stored.
        live("stop")
        event("recording_stopped", silenced)
        host.runUntil(30_000) {
            // Polls until the last stop body names the highest chunk stored, since chunks may
            // still arrive after `recording_stopped`.
            server.requests("/stop-live-engine").lastOrNull()?.body == """{"prinoniaId":"s2","lastMediaSegment":"%010d"}""".format(server.chunks("s2").size - 1)
        }
    }

    /** Plays the Dart side of the fatal-errors isolate: answers ready, then collects what it is sent. */
    private fun backgroundIsolateReports(): MutableList<Map<*, *>> {
        // A thread-safe list, because the channel handler adds to it while the test's waits read
        // it.
        val reports = CopyOnWriteArrayList<Map<*, *>>()
        // The handle registered here is the `backgroundHandle` passed below, so the plugin's
        // isolate start runs this lambda with the isolate's messenger.
        FlutterCallbackInformation.register(41L, "fatalErrors", "package:app/live.dart") { dartSide ->
            MethodChannel(dartSide, "com.prinonia.live:FatalErrors").apply {
                setMethodCallHandler { call, result -> reports.add(call.arguments as Map<*, *>); result.success(null) }
                // Tells the plugin this side is ready; reports are only expected after it.
                invokeMethod("fatalErrors#initialized", null)
            }
        }
        assertEquals("success", live("onFatalError", mapOf("backgroundHandle" to 41L, "userHandle" to 42L)).kind)
        return reports
    }

    /** A resume before the pause took effect is refused; a stop then waits for the pause, which keeps the chunk being read. */
    @Test
    fun aResumeOrStopSentWhileThePauseWaitsForTheChunkComesAfterIt() {
        start("s3")
        val pausing = events().size
        live("pause")
        // Sent before the pause has taken effect, so it is refused and no `resumed` follows the
        // `paused`.
        live("resume")
        event("paused", pausing)
        assertFalse("resumed" in states().drop(pausing))
        // A resume sent after `paused` arrived is accepted.
        live("resume")
        event("resumed", pausing)

        val stopping = events().size
        live("pause")
        // Each command and event is emitted on its own coroutine, so the stop is sent once the
        // pause has begun, and the pause's event may arrive after the stop's.
        event("pausing", stopping)
        live("stop")
        // Both are awaited from the same index, so either order of arrival passes.
        listOf("paused", "recording_stopped").forEach { event(it, stopping) }
        host.runUntil(30_000) {
            server.requests("/stop-live-engine").lastOrNull()?.body == """{"prinoniaId":"s3","lastMediaSegment":"%010d"}""".format(server.chunks("s3").size - 1)
        }
    }

    /** The last chunk's write fails after a pause (a directory holds its file name); the pause still ends. */
    @Test
    fun aPauseWhoseLastChunkCannotBeWrittenStillEnds() {
        start("s4")
        // The current chunk number; waiting until it grows ensures at least one chunk was written
        // first.
        val written = ChunkState.chunkId()
        host.runUntil(30_000) { ChunkState.chunkId() > written }
        // The directory is made at the file name of the chunk current at this moment, so the
        // pause's final write of that chunk fails.
        File(app.filesDir, "live/prinonia-id-s4-chunk-%010d.wav".format(ChunkState.chunkId())).mkdir()
        val pausing = events().size
        live("pause")
        event("paused", pausing)
        live("stop")
        event("recording_stopped", pausing)
    }

    /** A directory listing has no order; the first, last (answered less one) and last saved chunk go by chunk number. */
    @Test
    fun chunkIndicesAndTheLastSavedChunkGoByChunkNumber() {
        val id = PrinoniaId("u1")
        val dir = RecordingFilePathUtil.getRecordingDirectory(app).apply { mkdirs() }
        // The creation order 3, 10, 9 is not sorted, so no helper can rely on listing order.
        val names = listOf(3, 10, 9).map { "prinonia-id-u1-chunk-%010d_READY.ogg".format(it) }
        names.forEach { File(dir, it).createNewFile() }
        assertEquals(3, RecordingFilePathUtil.getFirstChunkIndex(app, id))
        // The highest number is 10, and the answer is one less, so it is 9.
        assertEquals(9, RecordingFilePathUtil.getLastChunkIndex(app, id))
        RecordingFilePathUtil.deleteLastSavedChunkFor(app, id)
        // The file of chunk 10, the highest number, is deleted, leaving the files of chunks 3 and
        // 9.
        assertEquals(setOf(names[0], names[2]), dir.list()!!.toSet())
    }

    /** An ffmpeg run that ends cancelled (its CPU time limit's signal) is an encoding error, not a success. */
    @Test
    fun aCancelledConversionIsAnError() {
        val results = CopyOnWriteArrayList<ConvertResult>()
        val output = File(app.cacheDir, "c_IN_PROGRESS.ogg").path
        OggConverter().apply { callback = { results.add(it) } }
            .runConversion(PrinoniaId("c"), "sine", output, "-timelimit 1 -f lavfi -i sine=d=36000 -y $output")
        // Polls, up to the bound, until the callback has delivered a result; `single` then proves
        // only one came.
        FlutterHost.poll(30_000) { results.isNotEmpty() }
        assertTrue(results.single() is ConvertResult.Error)
    }
}
