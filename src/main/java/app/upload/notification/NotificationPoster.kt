/*
 * Posts and cancels notifications keyed by a string. The string's hashCode becomes the manager's
 * integer id, so posting under the same string replaces the earlier notification.
 */
package app.upload.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationPoster(
    context: Context,
    val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
) {

    fun postNotification(notification: Notification, notificationId: String) {
        notificationManager.notify(notificationId.hashCode(), notification)
    }

    fun cancelNotification(notificationId: String) {
        notificationManager.cancel(notificationId.hashCode())
    }
}
