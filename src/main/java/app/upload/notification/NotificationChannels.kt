/*
 * Registers the upload and status notification channels, each with a channel id read from a string
 * resource, low importance, and a name and description supplied by the caller. Below Android O
 * both functions do nothing, so callers need no version check of their own. Calling either one
 * again with the same id updates that channel's name and description instead of adding a second
 * channel.
 */
package app.upload.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import uploader.R

object NotificationChannels {
    fun createUploadChannel(context: Context, channelName: String, channelDescription: String) {
        // Notification channels exist only from API 26, so the whole body is skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String = context.getString(R.string.upload_channel_id)
            // IMPORTANCE_LOW shows notifications on this channel without sound.
            val channel: NotificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDescription
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun createStatusChannel(
        context: Context,
        channelName: String,
        channelDescription: String
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String = context.getString(R.string.status_channel_id)
            val channel: NotificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDescription
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
