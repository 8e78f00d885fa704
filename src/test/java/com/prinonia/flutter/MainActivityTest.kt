/*
 * Boots the app in a FlutterHost and calls one method on each of its four channels, checking only
 * the kind of answer: live gives unexpectedError for an unknown method, simple_uploader and
 * file_info give notImplemented, and the offline recorder gives success for getRootFolderPath.
 */
package com.prinonia.flutter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.FlutterHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsAndEveryChannelAnswers() {
        val host = FlutterHost()
        // The offline recorder answers only its own methods.
        val answers = mapOf("live" to "noSuchMethod", "offline_audio_recorder" to "getRootFolderPath",
            "simple_uploader" to "noSuchMethod", "file_info" to "noSuchMethod")
            .mapValues { (channel, method) -> host.call(channel, method).kind }
        assertEquals(
            mapOf("live" to "unexpectedError", "offline_audio_recorder" to "success",
                "simple_uploader" to "notImplemented", "file_info" to "notImplemented"),
            answers
        )
    }
}
