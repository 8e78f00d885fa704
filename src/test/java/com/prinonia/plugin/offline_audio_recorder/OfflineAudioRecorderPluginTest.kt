package com.prinonia.plugin.offline_audio_recorder

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import testing.FlutterHost

@RunWith(RobolectricTestRunner::class)
class OfflineAudioRecorderPluginTest {
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
        shadowOf(am).setInputDevices(listOf(mic))
        val sc = Robolectric.buildService(OfflineAudioRecorderBoundService::class.java).create()
        val intent = Intent(app, OfflineAudioRecorderBoundService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, OfflineAudioRecorderBoundService::class.java), sc.get().onBind(intent))
        val host = FlutterHost()
        host.listen("offline_audio_recorder/events/result")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun notes() = println("NOTIFS " + shadowOf(nm).allNotifications.map { shadowOf(it).contentTitle.toString() + "/" + shadowOf(it).contentText })
        fun c(m: String, a: Any? = null) { println("$m -> " + host.call("offline_audio_recorder", m, a)); Thread.sleep(500); host.idle(); host.events.forEach { println("  EV $it") }; host.events.clear() }
        c("startRecording")
        c("startRecording", mapOf("fileId" to "f1"))
        println("FG " + shadowOf(sc.get()).lastForegroundNotification?.let { shadowOf(it).contentTitle } + " " + shadowOf(sc.get()).lastForegroundNotificationId)
        c("getRootFolderPath")
        c("pauseRecording"); notes()
        c("resumeRecording"); notes()
        val sam = sc.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager; println("SAME " + (sam === am))
        am.mode = AudioManager.MODE_IN_CALL; c("getRootFolderPath"); notes()
        am.mode = AudioManager.MODE_NORMAL; c("getRootFolderPath"); notes()
        c("changeInputSource", mapOf("inputId" to "abc"))
        c("changeInputSource", mapOf("inputId" to mic.id.toString()))
        c("scheduleNotification", mapOf("notificationTitle" to "T"))
        c("scheduleNotification", mapOf("notificationTitle" to "T", "notificationBody" to "B")); notes()
        c("stopRecording")
        sc.unbind(); c("getRootFolderPath")
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        c("startRecording", mapOf("fileId" to "f2"))
    }
}
