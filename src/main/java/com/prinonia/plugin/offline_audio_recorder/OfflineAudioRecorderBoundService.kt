/*
 * A bound, foreground Android service that owns one AudioRecorder per recording and routes client
 * and interruption calls to it. startRecording posts the persistent notification through
 * startForeground and then creates the recorder. pauseRecording, resumeRecording, onInterrupted
 * and onInterruptionEnded each forward to the recorder and switch the notification shown by
 * RecordingNotifier. The pausedByInterruption flag makes repeated interruption callbacks act once.
 * Unbinding stops the recording.
 */
package com.prinonia.plugin.offline_audio_recorder

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.audioinput.InputResult
import app.audio.InterruptionCallback
import app.audioinput.NotificationChannels
import app.audioinput.NotificationIds
import app.audioinput.RecordingNotificationBuilder
import app.audioinput.RecordingNotifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OfflineAudioRecorderBoundService() : Service(), InterruptionCallback {

    private val binder = LocalBinder()

    /**
     * Lets in-process clients get the service instance directly from the IBinder.
     */
    inner class LocalBinder : Binder() {
        fun getService(): OfflineAudioRecorderBoundService = this@OfflineAudioRecorderBoundService
    }

    private var recorder: AudioRecorder? = null
    private var notifications: RecordingNotifier? = null
    /**
     * Set by onInterrupted; cleared by onInterruptionEnded, resumeRecording and stopRecording.
     */
    private var pausedByInterruption = false

    fun startRecording(fileId: String, onUpdate: (RecorderEvent) -> Unit) {
        val persistentChannelId = NotificationChannels.createPersistentChannel(this)
        val highPriorityChannelId = NotificationChannels.createHighPriorityChannel(this)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notifications = RecordingNotifier(this, notificationManager, persistentChannelId, highPriorityChannelId)
        // Promotes the service to the foreground before recording begins.
        startForeground(
            NotificationIds.persistentId(),
            RecordingNotificationBuilder.buildPersistentNotification(this, persistentChannelId)
        )

        // A new recorder is made per start because a stopped AudioRecorder cannot start again.
        recorder = AudioRecorder(onUpdate, this)
        // The name uses minute resolution, so two starts with the same fileId in the same minute
        // share one path.
        recorder?.startRecording(this, fileId, "Recording " + SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.getDefault()).format(Date()))
    }

    fun stopRecording() {
        pausedByInterruption = false
        recorder?.stopRecording()
    }

    fun pauseRecording() {
        recorder?.pause()

        // Replaces the persistent notification with the high-priority layout while paused.
        notifications?.showPersistentNotification { context, id ->
            RecordingNotificationBuilder.buildHighPriorityNotification(context, id)
        }
    }

    fun resumeRecording() {
        pausedByInterruption = false

        recorder?.resume()

        notifications?.showPersistentNotification { context, id ->
            RecordingNotificationBuilder.buildPersistentNotification(context, id)
        }
        // Runs after the persistent notification has been restored.
        notifications?.cancelNotification()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Unbinding ends the recording; a recording does not outlive its bound clients.
        stopRecording()
        return super.onUnbind(intent)
    }

    override fun onInterrupted() {
        // Ignores repeated interruption callbacks until the interruption ends or the user resumes.
        if (pausedByInterruption) {
            return
        }

        pausedByInterruption = true

        recorder?.pauseForInterruption()

        notifications?.showPersistentNotification { context, id ->
            RecordingNotificationBuilder.buildHighPriorityNotification(context, id)
        }
    }

    override fun onInterruptionEnded() {
        // Does nothing after the user has resumed, because resumeRecording already cleared the
        // flag.
        if (pausedByInterruption) {
            recorder?.resumeFromInterruption()
            pausedByInterruption = false
        }
    }

    fun showNotification(title: String, body: String) {
        notifications?.showHighPriorityNotification(
            { context, id, title, body ->
                RecordingNotificationBuilder.buildNotificationWithText(
                    context,
                    id,
                    title,
                    body
                )
            },
            title,
            body
        )
    }

    fun selectInput(inputId: String): InputResult? {
        // Null when no recording has been started or the input session is not yet created.
        return recorder?.selectInput(inputId)
    }

}
