package com.prinonia.plugin.live

import android.Manifest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.flutter.FlutterInjector
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import standin.StandInServer
import testing.FlutterHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveBackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val recordings = File(app.filesDir, "live")
    private lateinit var host: FlutterHost
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        FlutterInjector.reset()
        FlutterCallbackExecutor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(PacedSine())
        host = FlutterHost()
        host.listen("live/events")
        server = StandInServer.start(File(app.cacheDir, "server"))
    }

    @After
    fun tearDown() {
        host.call("live", "clean")
        runCatching { host.waitUntil(30_000) { engineWork().none { it.state == WorkInfo.State.RUNNING } } }
        WorkManager.getInstance(app).cancelAllWork().result.get()
        server.close()
    }

    private fun engineWork() = WorkManager.getInstance(app).getWorkInfosByTag("liveEngineWorker").get()

    private fun states() = host.events.map { (it.second as? Map<*, *>)?.get("state") }

    private fun start(id: String) {
        host.call("live", "start", mapOf(
            "accessToken" to "token", "idAndPresignedUrls" to server.startLiveResponse(id, "0000000000", 2),
            "segmentDurationInSeconds" to 1, "liveEngineEndpoint" to server.liveEngineEndpoint(),
            "buildNumber" to "1", "deviceModel" to "robolectric", "osVersion" to "35"))
        host.waitUntil(30_000) { "recording_started" in states() }
    }

    @Test
    fun explore() {
        start("s1")
        runCatching { host.waitUntil(30_000) { server.chunks("s1").size >= 2 } }
        println("WORK0 ${WorkManager.getInstance(app).getWorkInfosByTag("fileUploader").get()}")
        Thread.getAllStackTraces().forEach { (t, st) -> println("THREAD ${t.name} ${t.state}\n   " + st.take(12).joinToString("\n   ")) }
        println("FILES BEFORE ${recordings.list()?.toList()}")
        println("CLEAN -> ${host.call("live", "clean")}")
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) { host.idle(); Thread.sleep(20) }
        println("FILES AFTER ${recordings.list()?.toList()}")
        server.requests().forEach { println("REQ $it") }
        println("WORK ${engineWork().map { it.state }}")
        host.events.forEach { println("EVENT $it") }
    }

    /** A microphone that gives a 440 Hz sine at the real rate of 44.1 kHz 16-bit mono. */
    class PacedSine : ShadowAudioRecord.AudioRecordSource {
        private var t = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes * 1000L / 88200)
            for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                val v = (Math.sin(t++ * 2 * Math.PI * 440 / 44100) * 8000).toInt()
                audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
            }
            return sizeInBytes
        }
    }
}
