/*
 * Builds the app's notifications from one shared builder, with thin wrappers for a persistent
 * ongoing notice, a high-priority ongoing notice and a plain notice with a title and text. Each
 * notification is made tappable by resolving the package's launch activity by class name and
 * wrapping it in an immutable PendingIntent. If loading that class throws, the notification is
 * built without a tap action.
 */
package app.audioinput

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object RecordingNotificationBuilder {

    private fun getMainActivityIntent(context: Context): Intent? {
        val packageName = context.packageName
        val packageManager = context.packageManager
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val className = launchIntent!!.component!!.className

        // Only the class lookup and the Intent construction sit inside the try, so a failure there
        // is logged and returns null.
        return try {
            val mainActivityClass = Class.forName(className)

            Intent(context, mainActivityClass)
        } catch (e: Exception) {
            Log.d("offline_audio_recorder", "Notification:getMainActivityIntent --- Failed to create tappable notification --- message: ${e.message}")

            null
        }
    }

    fun buildNotification(
        context: Context,
        channelId: String,
        title: String,
        content: String? = null,
        color: Int = 0,
        isOngoing: Boolean = false
    ): Notification {
        val builder = NotificationCompat.Builder(context, channelId)

        val mainActivityIntent = getMainActivityIntent(context)
        val contentIntent = mainActivityIntent?.let { intent ->
            TaskStackBuilder.create(context).run {
                // Request code 0 and an equal intent each time mean every notification built here
                // shares one PendingIntent for the launch activity.
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
        }

        // Content may be null, as in the persistent and high-priority wrappers; the text and the
        // big-text style then show no body.
        return builder
            .setContentIntent(contentIntent)
            .setContentTitle(title)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setTicker(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setSmallIcon(IconRes.smallIcon)
            .setOngoing(isOngoing)
            .setColor(color)
            .setColorized(true)
            .build()
    }

    /**
     * The accent color is read with ContextCompat.getColor from the DrawableRes.notificationIcon
     * value; the other wrappers keep the default color of 0.
     */
    fun buildPersistentNotification(context: Context, channelId: String): Notification {
        return buildNotification(
            context = context,
            channelId = channelId,
            title = context.getString(StringRes.persistentNotificationTitle),
            isOngoing = true,
            color = ContextCompat.getColor(context, DrawableRes.notificationIcon)
        )
    }

    fun buildHighPriorityNotification(context: Context, channelId: String): Notification {
        return buildNotification(
            context = context,
            channelId = channelId,
            title = context.getString(StringRes.highPriorityNotificationTitle),
            isOngoing = true
        )
    }

    /**
     * Not ongoing, so the user can dismiss it, unlike the persistent and high-priority wrappers.
     */
    fun buildNotificationWithText(
        context: Context,
        channelId: String,
        title: String,
        text: String
    ): Notification {
        return buildNotification(
            context = context,
            channelId = channelId,
            title = title,
            content = text
        )
    }
}
