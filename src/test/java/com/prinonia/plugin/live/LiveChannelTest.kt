/*
 * Shared base for the live tests. Each test gets a new FlutterHost listening on live/events and a
 * server in its own cache folder, and afterwards any engine work still running is hard-stopped.
 * Helpers call live methods and read engine work and events.
 */
package com.prinonia.plugin.live

import androidx.work.WorkManager
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import testing.FlutterHost
import testing.grantMicrophoneWithSine
import java.io.File

/** The arguments of `start` for a session against the stand-in server, with that many presigned URLs in the start answer. */
fun StandInServer.liveStartArguments(id: String, presignedUrls: Int = 2) = mapOf(
    "accessToken" to "token", "idAndPresignedUrls" to startLiveResponse(id, "0000000000", presignedUrls),
    "segmentDurationInSeconds" to 1, "liveEngineEndpoint" to liveEngineEndpoint(),
    "buildNumber" to "7", "deviceModel" to "robolectric", "osVersion" to "35")

/** What the live tests share: the `live` channel of a fresh app process, its microphone, its events and the stand-in server. */
abstract class LiveChannelTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var host: FlutterHost
    protected lateinit var server: StandInServer

    @Before
    fun startHostAndServer() {
        grantMicrophoneWithSine()
        host = FlutterHost()
        host.listen("live/events")
        // System.nanoTime in the folder name gives each test its own server folder.
        server = StandInServer.start(File(app.cacheDir, "server-${System.nanoTime()}"))
    }

    /** A session left running is hard-stopped, so its worker doesn't outlive the test. */
    @After
    fun hardStopAndCloseServer() {
        // Only unfinished engine work needs clean; otherwise the server just closes.
        if (engineWork().any { !it.state.isFinished }) {
            live("clean")
            // runCatching: a timed-out wait must not keep the server from closing.
            runCatching { host.runUntil(30_000) { engineWork().all { it.state.isFinished } } }
        }
        server.close()
    }

    protected fun live(method: String, arguments: Any? = null) = host.call("live", method, arguments)
    protected fun engineWork() = WorkManager.getInstance(app).getWorkInfosByTag("liveEngineWorker").get()
    // Events are pairs of channel name and payload; only live/events payloads, each a map, are
    // kept.
    protected fun events() = host.events.filter { it.first == "live/events" }.map { it.second as Map<*, *> }
    protected fun states() = events().map { it["state"] }
}
