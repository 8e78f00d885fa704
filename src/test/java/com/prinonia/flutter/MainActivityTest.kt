package com.prinonia.flutter

import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsAndEveryChannelAnswers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.dartSide
        val answers = mutableMapOf<String, String>()
        // The offline recorder answers only its own methods.
        mapOf("live" to "noSuchMethod", "offline_audio_recorder" to "getRootFolderPath",
            "simple_uploader" to "noSuchMethod", "file_info" to "noSuchMethod").forEach { (channel, method) ->
            MethodChannel(dart, channel).invokeMethod(method, null, object : MethodChannel.Result {
                override fun success(result: Any?) { answers[channel] = "success" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers[channel] = errorCode }
                override fun notImplemented() { answers[channel] = "notImplemented" }
            })
        }
        ShadowLooper.idleMainLooper()
        assertEquals(
            mapOf("live" to "unexpectedError", "offline_audio_recorder" to "success",
                "simple_uploader" to "notImplemented", "file_info" to "notImplemented"),
            answers
        )
    }
}
