/*
 * Posts and cancels the app's notifications under ids from NotificationIds, while the caller
 * supplies the function that builds each one. Each show method posts under the id for its kind, so
 * a later call of the same kind replaces the earlier notice in place. cancelNotification removes
 * only what was posted under the recording id.
 */
package app.audioinput

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class RecordingNotifier(
    private val context: Context,
    private val notificationManager: NotificationManager,
    private val persistentChannelId: String,
    private val highPriorityChannelId: String
) {
    fun showPersistentNotification(buildNotification: (Context, String) -> Notification) {
        val notificationId = NotificationIds.persistentId()
        val notification = buildNotification(context, persistentChannelId)

        notificationManager.notify(notificationId, notification)
    }

    fun showHighPriorityNotification(
        buildNotification: (Context, String, String, String) -> Notification,
        title: String,
        text: String
    ) {
        val notificationId = NotificationIds.recordingId()
        val notification = buildNotification(context, highPriorityChannelId, title, text)

        notificationManager.notify(notificationId, notification)
    }

    fun cancelNotification() {
        val recordingId = NotificationIds.recordingId()

        notificationManager.cancel(recordingId)
    }
}
