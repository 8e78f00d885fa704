/*
 * Tests the simple_uploader channel end to end: each test gets a FlutterHost and a StandInServer
 * from @Before, and @After cancels all WorkManager work before closing the server. Helpers read
 * the uploader's monitor JSON, list posted notifications and the simple-uploader work, register
 * the Dart isolate that answers the root path, and put a gate in front of the server to hold an
 * upload mid-way. host.waitUntil runs the main looper so messages to and from Dart move on;
 * eventually polls without it.
 */
package uploader

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import testing.FlutterHost
import uploader2.isRetryableResponse
import uploader2.shouldRetry
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SimpleUploaderPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Folder the root-path isolate reports; startUpload writes the files to upload here.
     */
    private val root = File(context.filesDir, "recordings").apply { mkdirs() }
    private val monitor = File(context.filesDir, "monitor.json")
    /**
     * Arguments of each call the isolate receives, checked by the upload test.
     */
    private val rootPathRequests = CopyOnWriteArrayList<Any?>()
    private lateinit var host: FlutterHost
    private lateinit var server: StandInServer

    @Before
    fun start() {
        host = FlutterHost()
        server = StandInServer.start(File(context.cacheDir, "server"))
    }

    @After
    fun stop() {
        // Waiting on the cancel's result means no work from this test is left running once the
        // server closes.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        server.close()
    }

    private fun call(method: String, arguments: Any? = null) = host.call("simple_uploader", method, arguments)

    /** Dart's root-path isolate: says it is ready, then answers root_file_path with the recordings folder. */
    private fun initializeRootPathIsolate(): List<Any?> {
        // Replies to the isolate's initialized call, collected through answerTo.
        val initialized = CopyOnWriteArrayList<Any?>()
        // Handle 7 is the backgroundHandle the initialize call below passes.
        FlutterCallbackInformation.register(7L, "rootPathRequest", "package:app/uploader.dart") { dartSide ->
            val channel = MethodChannel(dartSide, "com.prinonia.simple_uploader:root_path_request")
            channel.setMethodCallHandler { call, result -> rootPathRequests.add(call.arguments); result.success(root.path + "/") }
            channel.invokeMethod("root_path_request#initialized", null, FlutterHost.answerTo { initialized.add(it) })
        }
        // methodToCallInDart is sent as an Int here; the upload test expects it back in the
        // isolate's arguments as 9L.
        assertEquals(FlutterHost.Answer("success", true), call("root_path_request#initialize", mapOf("backgroundHandle" to 7L, "methodToCallInDart" to 9)))
        host.waitUntil { initialized.isNotEmpty() }
        return initialized
    }

    private fun startUpload(name: String, fileId: String, uploadUrl: String = server.uploadUrl()): FlutterHost.Answer {
        // Writes 100,000 bytes cycling 0 to 250 only if the file is absent, so a second
        // startUpload for the same name keeps the first content.
        File(root, name).takeUnless { it.exists() }?.writeBytes(ByteArray(100_000) { (it % 251).toByte() })
        return call("startUpload", mapOf("monitorFileUrl" to monitor.path, "relativeFilePath" to name, "fileId" to fileId, "uploadUrl" to uploadUrl,
            "accessToken" to "token-1", "allowCellularAccess" to true, "refreshRateInSeconds" to 1, "parallelUploads" to true))
    }

    /** The monitor file's entries by fileId (null while the file is being rewritten). */
    private fun entries(): Map<String, Map<String, String>>? = runCatching {
        Json.parseToJsonElement(monitor.readText()).jsonObject["listOfUploads"]!!.jsonObject
            .mapValues { (_, entry) -> entry.jsonObject.mapValues { it.value.jsonPrimitive.content } }
    }.getOrNull()

    /**
     * writeMonitor("a" to "COMPLETE") writes one entry keyed a, with fileId and filename a,
     * relativeFilePath /a.m4a and progress 0.
     */
    private fun writeMonitor(vararg entries: Pair<String, String>) = monitor.writeText(entries.joinToString(",", """{"listOfUploads":{""", "}}") { (id, status) ->
        """"$id":{"status":"$status","fileId":"$id","filename":"$id","relativeFilePath":"/$id.m4a","progress":0,"message":"","prinoniaId":""}"""
    })

    /**
     * Each notification reads channel, ongoing if flagged, then its text, as in
     * simple_uploader_upload ongoing: Uploading 40% talk.m4a.
     */
    private fun notifications(): List<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map { n ->
            "${n.channelId}${if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) " ongoing" else ""}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    private fun works() = WorkManager.getInstance(context).getWorkInfosByTag("simple-uploader").get()

    private fun work(): WorkInfo? = works().singleOrNull()

    /** Waits without running the main looper, so nothing that waits for Dart moves on. */
    private fun eventually(condition: () -> Boolean) = FlutterHost.poll(condition = condition)

    /** The upload URL behind a gate: the upload's bytes wait there until the gate opens. */
    private fun gatedUploadUrl(open: CountDownLatch): String {
        // Port 0 takes any free loopback port; a backlog of 1 suits the single connection
        // expected.
        val gate = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Accepts one connection and relays it: the server's replies flow back at once, but
            // the app's bytes go on only after open is counted down.
            val app = gate.accept()
            val standIn = Socket(gate.inetAddress, server.port())
            thread(isDaemon = true) { runCatching { standIn.getInputStream().copyTo(app.getOutputStream()) } }
            open.await()
            runCatching { app.getInputStream().copyTo(standIn.getOutputStream()) }
        }
        return "http://127.0.0.1:${gate.localPort}/upload"
    }

    /** The upload's first attempt was answered 5xx: its entry stays ENQUEUED and its work waits for the retry. */
    private fun awaitRetryOf(fileId: String) =
        host.waitUntil { entries()?.get(fileId)?.get("status") == "ENQUEUED" && work()?.runAttemptCount == 1 && work()?.state == WorkInfo.State.ENQUEUED }

    @Test
    fun rootPathInitializeStartsTheBackgroundIsolateAndRejectsMissingArguments() {
        // Without methodToCallInDart the initialize call answers invalidArgs, and the successful
        // call after it still starts the isolate.
        assertEquals("invalidArgs", call("root_path_request#initialize", mapOf("backgroundHandle" to 7L)).kind)
        assertEquals(listOf(FlutterHost.Answer("success", true)), initializeRootPathIsolate())
    }

    @Test
    fun startUploadPostsTheFileWithTheTokenWhileTheMonitorAndNotificationsFollowIt() {
        initializeRootPathIsolate()
        val open = CountDownLatch(1)
        // The gate holds the request, so the upload stays in progress until the test opens it.
        assertEquals(FlutterHost.Answer("success", true), startUpload("talk.m4a", "T1", gatedUploadUrl(open)))
        eventually { entries()?.get("T1")?.get("status") == "ENQUEUED" && notifications() == listOf("simple_uploader_upload: talk  is waiting to be uploaded") }

        val seen = mutableListOf("ENQUEUED")
        // A status is appended only when it differs from the last one seen, so repeated polls of
        // one status add nothing.
        fun follow(status: String) = host.waitUntil { entries()?.get("T1")?.get("status")?.let { if (it != seen.last()) seen.add(it) }; seen.last() == status }
        follow("PROGRESS")
        // With the bytes held at the gate, the one notification is ongoing and shows a percentage.
        assertTrue(notifications().toString(), notifications().single().matches(Regex("simple_uploader_upload ongoing: Uploading \\d+% talk.m4a")))
        open.countDown()
        follow("COMPLETE")

        val upload = server.uploads().single()
        assertEquals(listOf("ENQUEUED", "STARTED", "PROGRESS", "COMPLETE"), seen)
        assertEquals(upload.prinoniaId, entries()!!["T1"]!!["prinoniaId"])
        assertEquals(listOf("talk.m4a", "Bearer token-1"), listOf(upload.fileName, upload.authorization))
        assertEquals(File(root, "talk.m4a").readBytes().toList(), upload.file.readBytes().toList())
        // The isolate was asked for the root path exactly once.
        assertEquals(listOf(mapOf("methodToCallInDart" to 9L)), rootPathRequests)
        assertEquals(listOf("simple_uploader_status: talk.m4a  was successfully uploaded to Scribewise. Transcription will now start"), notifications())
    }

    @Test
    fun aRefusedUploadEndsInErrorWithItsMessageAndAFailureNotification() {
        initializeRootPathIsolate()
        server.refuse("refused.m4a", 403)
        startUpload("refused.m4a", "R1")
        host.waitUntil { entries()?.get("R1")?.get("status") == "ERROR" }
        // Forbidden is the reason phrase of 403, stored as the entry's message.
        assertEquals("Forbidden", entries()!!["R1"]!!["message"])
        assertEquals(listOf("simple_uploader_status: Upload has failed refused.m4a"), notifications())
    }

    @Test
    fun a5xxAnswerStaysEnqueuedForThreeRetriesThenEndsInError() {
        // WorkManager's back-off (30 s, doubling) runs on its clock: here a clock the test moves on while the work waits.
        val skew = AtomicLong()
        // The host's WorkManager is dropped so initialize can install one with this clock.
        FlutterHost.freshWorkManager()
        WorkManager.initialize(context, Configuration.Builder().setClock { System.currentTimeMillis() + skew.get() }.build())
        initializeRootPathIsolate()
        server.refuse("busy.m4a", 503)
        startUpload("busy.m4a", "B1")
        awaitRetryOf("B1")
        assertEquals(listOf("simple_uploader_status: busy.m4a  is waiting to be uploaded"), notifications())

        // Robolectric's JobScheduler runs no job, so a retry that WorkManager's in-process scheduler drops in a race between
        // its threads would wait forever; the test hands due work to the schedulers again, as the system's job would run it.
        host.waitUntil(120_000) {
            // Each round with the work still enqueued moves WorkManager's clock and the main
            // looper on by 5 minutes, past any back-off of 30, 60 or 120 s, then reschedules due
            // work on a separate thread and waits for it.
            if (work()?.state == WorkInfo.State.ENQUEUED) skew.addAndGet(TimeUnit.MINUTES.toMillis(5)).also {
                ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
                thread { WorkManagerImpl.getInstance(context).rescheduleEligibleWork() }.join()
            }
            entries()?.get("B1")?.get("status") == "ERROR"
        }
        assertEquals("Job has already retried 3 times, aborting", entries()!!["B1"]!!["message"])
        // Four requests, all 503: the first attempt and three retries, as shouldRetry allows for
        // 0, 1 and 2 only.
        assertEquals(listOf(503, 503, 503, 503), server.requests("/upload").map { it.status })
    }

    @Test
    fun theSameFileIdIsNotQueuedTwiceWhileItIsInTheMonitor() {
        // D1 is already in the monitor, as ERROR, before any upload starts.
        writeMonitor("D1" to "ERROR")
        startUpload("again.m4a", "D1")
        startUpload("other.m4a", "D2")
        // Waits until D2 is listed and only one simple-uploader work exists, the one for D2.
        eventually { entries()?.get("D2") != null && works().size == 1 }
        assertEquals("ERROR", entries()!!["D1"]!!["status"])
        assertEquals(listOf("simple_uploader_upload: other  is waiting to be uploaded"), notifications())
    }

    @Test
    fun cancelAllUploadsCancelsTheWorkAndEmptiesTheMonitor() {
        initializeRootPathIsolate()
        server.refuse("busy.m4a", 503)
        startUpload("busy.m4a", "C1")
        // The upload sits between attempts, enqueued for its retry, when it is cancelled.
        awaitRetryOf("C1")
        assertEquals(FlutterHost.Answer("success", true), call("cancelAllUploads", mapOf("monitorFileUrl" to monitor.path, "refreshRateInSeconds" to 1)))
        host.waitUntil { entries() == emptyMap<String, Any>() && work()?.state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun cancelAllUploadsDuringAnUploadStopsItWithoutAFailure() {
        initializeRootPathIsolate()
        startUpload("talk.m4a", "M1", gatedUploadUrl(CountDownLatch(1)))
        host.waitUntil { entries()?.get("M1")?.get("status") == "PROGRESS" }
        // Cancelled while the gate still holds the body, so the transfer is mid-way.
        call("cancelAllUploads", mapOf("monitorFileUrl" to monitor.path, "refreshRateInSeconds" to 1))
        host.waitUntil { entries() == emptyMap<String, Any>() && work()?.state == WorkInfo.State.CANCELLED }
        // About a second of idling gives any late failure notification time to appear before the
        // check.
        repeat(20) { Thread.sleep(50); host.idle() }
        assertTrue(notifications().toString(), notifications().none { "failed" in it })
    }

    @Test
    fun purgeMonitoringFilesRemovesTheListedEntriesOnly() {
        writeMonitor("a" to "COMPLETE", "b" to "ERROR", "c" to "ENQUEUED")
        // fileIds is one comma-separated string; a, b with a space still names both a and b.
        assertEquals(FlutterHost.Answer("success", true), call("purgeMonitoringFiles", mapOf("monitorFileUrl" to monitor.path, "fileIds" to "a, b", "refreshRateInSeconds" to 1)))
        host.waitUntil { entries()?.keys == setOf("c") }
        assertEquals("ENQUEUED", entries()!!["c"]!!["status"])
    }

    @Test
    fun retryRulesAllowThreeRetriesAndOnlyFor5xx() {
        // shouldRetry on 0 to 3: true for 0, 1 and 2, false for 3.
        assertEquals(listOf(true, true, true, false), (0..3).map { it.shouldRetry() })
        // Retryable only from 500 to 599: 499 and 600, just outside, are not.
        assertEquals(listOf(false, true, true, false), listOf(499, 500, 599, 600).map { HttpStatusCode.fromValue(it).isRetryableResponse() })
    }
}
