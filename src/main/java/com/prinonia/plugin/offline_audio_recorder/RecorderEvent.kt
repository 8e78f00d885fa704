/*
 * Describes the updates the recording service sends through the plugin's callback, each holding
 * exactly the fields forwarded to Flutter. Recording, Paused, Resumed, Interrupted and
 * InterruptionReleased all carry a timestamp and a JSON string of input sources. Paused and
 * Interrupted add flags for automatic resume and user notification. Stopped carries the file path,
 * and Error carries an error code with detail text.
 */
package com.prinonia.plugin.offline_audio_recorder

import app.audioinput.ErrorCode

sealed class RecorderEvent {
    data class Recording(
        val timestamp: Long,
        val inputSourcesListJson: String
    ) : RecorderEvent()

    data class Stopped(val filePath: String) : RecorderEvent()
    data class Paused(
        val timestamp: Long,
        val inputSourcesListJson: String,
        val canResume: Boolean,
        val shouldAutomaticallyResume: Boolean,
        val shouldNotifyUser: Boolean
    ) : RecorderEvent()

    data class Resumed(
        val timestamp: Long,
        val inputSourcesListJson: String
    ) : RecorderEvent()

    data class Interrupted(
        val timestamp: Long,
        val inputSourcesListJson: String,
        val shouldAutomaticallyResume: Boolean,
        val shouldNotifyUser: Boolean
    ) : RecorderEvent()

    data class InterruptionReleased(
        val timestamp: Long,
        val inputSourcesListJson: String,
        val shouldAutomaticallyResume: Boolean
    ) : RecorderEvent()

    data class Error(
        val error: ErrorCode,
        val detail: String
    ) : RecorderEvent()
}
