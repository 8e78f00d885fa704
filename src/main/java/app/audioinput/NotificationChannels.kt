/*
 * Registers the two notification channels that the recorder's notifications post to and returns
 * their ids, so callers can pass them to the notification builders. The high-priority channel uses
 * high importance with vibration and lights, and the persistent one uses low importance without
 * them. Below API 26 no channel is created, but the id is still returned.
 */
package app.audioinput

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    fun createHighPriorityChannel(context: Context): String {
        val channelId = context.getString(StringRes.highPriorityChannelId)

        // Calling this again with the same channel id updates the existing channel rather than
        // adding a duplicate, so it can run on every start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                channelId,
                context.getString(StringRes.highPriorityChannelName),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(StringRes.highPriorityChannelDescription)
                enableVibration(true)
                enableLights(true)
            }

            notificationManager.createNotificationChannel(channel)
        }

        return channelId
    }

    fun createPersistentChannel(context: Context): String {
        val channelId = context.getString(StringRes.persistentChannelId)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                channelId,
                context.getString(StringRes.persistentChannelName),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(StringRes.persistentChannelDescription)
                // Vibration and lights are turned off to match the low importance, so posts to
                // this channel stay silent and dark.
                enableVibration(false)
                enableLights(false)
            }

            notificationManager.createNotificationChannel(channel)
        }

        return channelId
    }
}
