/*
 * Runs the live engine end to end under Robolectric: sessions start through the live channel,
 * record chunk files under files/live and upload them through WorkManager to a StandInServer. The
 * tests drive clean, stop, scheduleOnStopBackup, scheduleNotification and onFatalError, the boot
 * receiver and worker cancellation. They then read back the server's requests, the work states and
 * the live events. Refusals set on the server before start push chunk or stop requests into
 * retries or fatal failures, and every wait goes through host.runUntil with a condition and a
 * millisecond limit.
 */
package com.prinonia.plugin.live

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.session.PrinoniaId
import com.prinonia.flutter.MainActivity
import com.prinonia.flutter.R
import com.prinonia.plugin.live.logs.LogUploader
import com.prinonia.plugin.live.logs.UploadOutcome
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import testing.FlutterHost
import uploader2.RetryPolicy
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveBackgroundTest : LiveChannelTest() {
    /**
     * Where chunk files wait before upload; an empty listing means no chunk is left on the device.
     */
    private val recordings = File(app.filesDir, "live")
    /**
     * The answer a channel call gives when it succeeds with no value.
     */
    private val ok = FlutterHost.Answer("success", null)

    /**
     * Every job tagged fileUploader in any state, read synchronously through get().
     */
    private fun uploadWork() = WorkManager.getInstance(app).getWorkInfosByTag("fileUploader").get()
    /**
     * Flattens a JSON object body to string values, e.g. {"prinoniaId":"hard"} to "prinoniaId" to
     * "hard"; numbers come back as text too.
     */
    private fun json(request: StandInServer.Request) = Json.parseToJsonElement(request.body).jsonObject.mapValues { it.value.jsonPrimitive.content }
    /**
     * E.g. chunk-0000000001.ogg gives 0000000001, the text later compared with lastMediaSegment.
     */
    private fun fileNo(chunk: File) = chunk.name.removePrefix("chunk-").removeSuffix(".ogg")

    /**
     * Waits ms of wall time by handing runUntil a clock condition, with 5 seconds of slack so the
     * limit is not hit first; idleFor(3_000) passes an 8_000 limit.
     */
    private fun idleFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> host.runUntil(ms + 5_000) { System.currentTimeMillis() >= end } }

    private fun start(id: String) {
        assertEquals(ok, live("start", server.liveStartArguments(id)))
        // Returns only after recording_started arrives, so the session is live before the caller
        // acts.
        host.runUntil(30_000) { "recording_started" in states() }
    }

    /** Recording stops after the chunk it was reading: once no chunk is left on the device, at most that one more comes. */
    private fun assertRecordingEnded(id: String) {
        host.runUntil(30_000) { recordings.list().orEmpty().isEmpty() }
        val stored = server.chunks(id).size
        idleFor(3_000)
        // E.g. with 5 stored when the folder emptied, a later total of 6 passes and 7 fails.
        assertTrue(server.chunks(id).size + recordings.list().orEmpty().size <= stored + 1)
    }

    // --- clean

    @Test
    fun cleanStopsRecordingAndUploadsSendsTheStopRequestDeletesEveryFileAndEndsTheWorker() {
        // Chunk 1 is refused with a retryable status, so it and the chunks after it wait on disk.
        server.refuse("chunk-0000000001.ogg", 503)
        start("hard")
        // Waits for both the 503 and chunks queued on disk, so clean meets pending uploads.
        host.runUntil(30_000) { server.requests().any { it.status == 503 } && recordings.list().orEmpty().isNotEmpty() }
        // The unfinished upload jobs, which clean must cancel.
        val waitingUploads = uploadWork().filter { !it.state.isFinished }.map { it.id }

        assertEquals(ok, live("clean"))

        host.runUntil(30_000) { server.requests("/stop-live-engine").isNotEmpty() }
        // single() also fails if the stop request went out more than once.
        assertEquals("hard", json(server.requests("/stop-live-engine").single())["prinoniaId"])
        // After clean the engine worker ends SUCCEEDED, not CANCELLED.
        assertEquals(WorkInfo.State.SUCCEEDED, engineWork().single().state)
        host.runUntil { uploadWork().filter { it.id in waitingUploads }.all { it.state == WorkInfo.State.CANCELLED } }
        assertRecordingEnded("hard")
    }

    @Test
    fun cleanSendsTheStopRequestWithTheLastChunkEvenWhenEveryChunkIsUploadedAndKeepsTheScheduledBackup() {
        start("uploaded")
        // Scheduled before clean, so the reassembly wait below times out unless clean keeps the
        // backup.
        assertEquals(ok, live("scheduleOnStopBackup", mapOf("prinoniaId" to "uploaded")))
        // At least two stored chunks and an empty folder mean every recorded chunk is uploaded
        // before clean.
        host.runUntil(30_000) { server.chunks("uploaded").size >= 2 && recordings.list().orEmpty().isEmpty() }
        // The number of the last chunk the server stored.
        val lastChunk = fileNo(server.chunks("uploaded").last())

        assertEquals(ok, live("clean"))

        host.runUntil(30_000) { server.reassembled("uploaded") != null }
        // The body must hold exactly these two keys.
        assertEquals(mapOf("prinoniaId" to "uploaded", "lastMediaSegment" to lastChunk), json(server.requests("/stop-live-engine").single()))
    }

    // --- scheduleOnStopBackup

    @Test
    fun scheduleOnStopBackupReassemblesTheSessionOnceItsStopRequestSucceeds() {
        start("backup")
        // Some chunks must be stored first, so there is something to reassemble.
        host.runUntil(30_000) { server.chunks("backup").size >= 2 }

        assertEquals(ok, live("scheduleOnStopBackup", mapOf("prinoniaId" to "backup")))
        assertEquals(ok, live("stop"))

        host.runUntil(60_000) { server.requests("/reassembly").isNotEmpty() }
        // The first stop and reassembly requests in arrival order; the next line requires stop
        // first, with both answered 200.
        val (stop, reassembly) = server.requests().filter { it.path.endsWith("/stop-live-engine") || it.path.endsWith("/reassembly") }
        assertEquals(listOf("/live/stop-live-engine" to 200, "/live/reassembly" to 200), listOf(stop.path to stop.status, reassembly.path to reassembly.status))
        assertEquals(mapOf("prinoniaId" to "backup"), json(reassembly))
    }

    @Test
    fun aStopRequestThatIsRetriedReassemblesOnlyAfterItSucceeds() {
        // The 1 limits it to one refusal, as the expected 503-then-200 sequence below shows.
        server.refuse("/stop-live-engine", 503, 1)
        start("retried")
        host.runUntil(30_000) { server.chunks("retried").isNotEmpty() }
        assertEquals(ok, live("scheduleOnStopBackup", mapOf("prinoniaId" to "retried")))
        assertEquals(ok, live("stop"))

        host.runUntil(60_000) { server.requests("/reassembly").isNotEmpty() }
        // With object uploads and presigned-URL requests filtered out, the control requests must
        // be stop twice, then reassembly: reassembly waits for the successful retry.
        assertEquals(listOf("/live/stop-live-engine" to 503, "/live/stop-live-engine" to 200, "/live/reassembly" to 200),
            server.requests().filter { !it.path.startsWith("/objects/") && !it.path.endsWith("/presigned-urls") }.map { it.path to it.status })
    }

    // --- scheduleNotification

    @Test
    fun scheduleNotificationPostsTheTitleAndTextOnTheHighPriorityChannelOpeningTheLauncherActivity() {
        assertEquals(ok, live("scheduleNotification", mapOf("notificationTitle" to "Live paused", "notificationBody" to "Tap to go back")))

        val manager = app.getSystemService(NotificationManager::class.java)!!
        // single(): exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(app.getString(R.string.live_high_priority_channel_id), notification.channelId)
        // The importance is read from the channel, which has to exist by then.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.channelId).importance)
        assertEquals("Live paused" to "Tap to go back",
            notification.extras.getString(Notification.EXTRA_TITLE) to notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(notification.contentIntent).savedIntent.component)
    }

    // --- onFatalError

    /** onFatalError with Dart's fatal-error isolate under that handle, which says it is ready and keeps the calls it gets. */
    private fun fatalErrorIsolate(handle: Long): List<MethodCall> {
        val received = CopyOnWriteArrayList<MethodCall>()
        val initialized = CopyOnWriteArrayList<Any?>()
        // The block gets the background side's messenger as dartSide and plays the Dart code
        // there: it answers every call with success and announces readiness.
        FlutterCallbackInformation.register(handle, "onFatalErrorCallback", "package:app/live.dart") { dartSide ->
            val channel = MethodChannel(dartSide, "com.prinonia.live:FatalErrors")
            channel.setMethodCallHandler { call, result -> received.add(call); result.success(null) }
            // Records the answer; success with true means the plugin accepted the isolate as
            // ready.
            channel.invokeMethod("fatalErrors#initialized", null, FlutterHost.answerTo { initialized.add(it) })
        }
        // userHandle 42 has to come back unchanged in each onFatalError call.
        assertEquals(ok, live("onFatalError", mapOf("backgroundHandle" to handle, "userHandle" to 42L)))
        // Returns only once that single answer came, so callers read the list of a ready isolate.
        host.runUntil { initialized == listOf(FlutterHost.Answer("success", true)) }
        return received
    }

    @Test
    fun onFatalErrorStartsTheBackgroundIsolateThatThenHearsOfARefusedChunkUpload() {
        val received = fatalErrorIsolate(11L)

        // A single 403 on chunk 1, unlike the retried 503s, makes this failure fatal.
        server.refuse("chunk-0000000001.ogg", 403, 1)
        start("fatal")

        // Both sides have to hear of it: the isolate call and an error event on live/events.
        host.runUntil(30_000) { received.isNotEmpty() && "error" in states() }
        val call = received.single()
        assertEquals("fatalErrors#onFatalError", call.method)
        assertEquals(listOf(42L, "fatal", "API"), listOf(call.argument<Any>("userHandle"), call.argument<Any>("prinoniaId"), call.argument<Any>("liveFailureType")))
        // The message must mention the 403 status.
        assertTrue(call.argument<String>("errorMessage")!!.contains("403"))
        val error = events().single { it["state"] == "error" }
        // The event carries the same id, type and message as the isolate call.
        assertEquals(listOf("fatal", "API", call.argument<String>("errorMessage")), listOf(error["prinonia_id"], error["error_type"], error["error_message"]))
    }

    @Test
    fun aFatalUploadErrorEndsTheSessionWithItsStopRequestAndDeletesItsChunks() {
        // No count limit, so every upload of chunk 1 gets 403.
        server.refuse("chunk-0000000001.ogg", 403)
        start("refused")

        // A 60-second limit, since the worker has to run the whole stop path.
        host.runUntil(60_000) { engineWork().single().state == WorkInfo.State.SUCCEEDED }
        // first() lets repeated stop requests pass; only the first body is checked.
        assertEquals("refused", json(server.requests("/stop-live-engine").first())["prinoniaId"])
        // No file left on disk may carry the session id in its name.
        assertTrue(recordings.list().orEmpty().none { it.contains("refused") })
    }

    // --- BootBroadcastReceiver

    @Test
    fun bootCompletedCancelsTheLiveEngineWorkAndOtherActionsLeaveIt() {
        // After a reboot the live engine's work waits in WorkManager's database to be run again.
        val work = OneTimeWorkRequest.Builder(LiveEngineWorker::class.java).addTag("liveEngineWorker").setInitialDelay(1, TimeUnit.HOURS).build()
        // The hour's delay keeps the work ENQUEUED, so its state can be checked.
        WorkManager.getInstance(app).enqueue(work).result.get()

        // Any other action sent straight to the receiver must leave the work alone.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setClass(app, BootBroadcastReceiver::class.java))
        // Delivers the pending broadcast on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.ENQUEUED, engineWork().single().state)

        // An implicit broadcast: it reaches the receiver only through a registered intent filter.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.runUntil { engineWork().single().state == WorkInfo.State.CANCELLED }
    }

    // --- the rest of the channel

    @Test
    fun callsWithAMissingArgumentAnswerInvalidArgs() {
        // One call each: backup with no prinoniaId, notification with no body, then no title,
        // fatal error with no backgroundHandle.
        assertEquals(listOf("invalidArgs", "invalidArgs", "invalidArgs", "invalidArgs"), listOf(
            live("scheduleOnStopBackup", emptyMap<String, Any>()),
            live("scheduleNotification", mapOf("notificationTitle" to "title")),
            live("scheduleNotification", mapOf("notificationBody" to "body")),
            live("onFatalError", mapOf("userHandle" to 42L)),
        ).map { it.kind })
    }

    // --- the engine's own jobs

    @Test
    fun aSecondStartWhileRecordingIsIgnored() {
        start("first")
        host.runUntil(30_000) { server.chunks("first").isNotEmpty() }
        // The second start still answers success, yet the session list keeps only first.
        assertEquals(ok, live("start", server.liveStartArguments("second")))
        // Id to segment seconds; first was started with segmentDurationInSeconds 1.
        assertEquals(FlutterHost.Answer("success", mapOf("first" to 1)), live("getActiveSessionLengths"))

        live("stop")
        host.runUntil(60_000) { server.requests("/stop-live-engine").isNotEmpty() }
        // single(): only first's stop request goes out, so second never became a session.
        assertEquals("first", json(server.requests("/stop-live-engine").single())["prinoniaId"])
    }

    @Test
    fun cancellingTheEngineWorkEndsItsWaitReleasesItsNetworkCallbackAndStopsTheRecording() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Callbacks whose class name starts with LiveEngineWorker's, which covers its nested and
        // anonymous classes.
        fun engineCallbacks() = connectivity.networkCallbacks.filter { it.javaClass.name.startsWith(LiveEngineWorker::class.java.name) }
        start("cancelled")
        // Waits until the engine worker has registered its network callback.
        host.runUntil { engineCallbacks().isNotEmpty() }

        // Cancelled from the worker's side, the engine work must end CANCELLED, not SUCCEEDED as
        // after clean.
        LiveEngineWorker.stopLiveEngine(app)

        // Cancellation has to unregister the callback too.
        host.runUntil { engineCallbacks().isEmpty() }
        assertEquals(WorkInfo.State.CANCELLED, engineWork().single().state)
        assertRecordingEnded("cancelled")
    }

    @Test
    fun aSecondFatalErrorForChunksTheFirstDeletedLeavesLaterCommandsHandled() {
        val received = fatalErrorIsolate(13L)
        // The log upload keeps failing, so only the hard stop below can end the worker soon.
        server.refuse("log.gzip", 503)
        server.refuse("chunk-0000000001.ogg", 403)
        start("twice")
        host.runUntil(30_000) { server.chunks("twice").isNotEmpty() }
        // WorkManager starts work on the main thread, which runs here only in host calls: the uploads of chunks 1 and 2
        // start together, and each is refused chunk 1.
        FlutterHost.poll(30_000) { uploadWork().size >= 3 && uploadWork().none { it.state == WorkInfo.State.ENQUEUED } }
        // Two fatal-error calls reach the isolate, one per refused upload.
        host.runUntil(30_000) { received.size >= 2 }

        // Even after the second fatal error, clean answers success and the worker ends SUCCEEDED.
        assertEquals(ok, live("clean"))
        host.runUntil(30_000) { engineWork().single().state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun aLogUploadThatThrowsOnItsLastAttemptFailsAndDeletesTheLog() {
        // One pending log file under files/logs.
        val log = File(app.filesDir, "logs/thrown.txt").apply { parentFile!!.mkdirs(); writeText("a line\n") }
        // Binds an ephemeral port and closes it at once, so nothing listens there and every
        // attempt fails with a connection error.
        val closedPort = ServerSocket(0).use { it.localPort }
        val uploader = LogUploader(app, PrinoniaId("thrown"), "http://127.0.0.1:$closedPort/log.gzip", RetryPolicy(3))

        // The thrown connection error comes back as Failure instead of escaping runBlocking.
        assertEquals(UploadOutcome.Failure, runBlocking { uploader.uploadPendingLogs() })
        // A failed upload still deletes the log.
        assertFalse(log.exists())
    }
}
