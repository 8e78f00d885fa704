/*
 * Builds and posts the notifications shown while a live session is recorded, and registers the two
 * channels they use. The create...Channel methods must run before posting on Android O and later,
 * since a notification on an unregistered channel is not shown there. createForegroundNotification
 * wraps an ongoing low-priority notification in a ForegroundInfo for a WorkManager worker, and
 * showNotification posts a dismissible alert on the high-priority channel. Both go through
 * buildNotification, which resolves the launch activity and sets the tap action, title, text and
 * icon they share.
 */
package com.prinonia.plugin.live

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.ForegroundInfo
import app.audio.DrawableResources
import app.audio.StringResources
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState

/**
 * Defines the notification channels used while a live session is recorded and builds the notifications
 * posted on them.
 */
internal abstract class LiveNotifications {
    companion object {
        fun createForegroundNotification(context: Context): ForegroundInfo {
            val contentTitle = context.getString(StringResources.foregroundTitle)
            val channelId = context.getString(StringResources.foregroundChannelId)

            val foregroundNotification = buildNotification(context, channelId, contentTitle, "Live")
                .setOngoing(true)
                .build()

            // String.hashCode is deterministic, so the same resource string gives the same id
            // every time and a later call replaces this notification rather than adding another.
            val notificationId = context.getString(StringResources.foregroundNotificationId).hashCode()

            // From Android R on, the microphone foreground service type is passed so the worker
            // may keep recording audio. Older versions use the constructor without a type.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ForegroundInfo(notificationId, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                ForegroundInfo(notificationId, foregroundNotification)
            }
        }

        fun createForegroundChannel(context: Context) {
            // Channels exist only from Android O. On older versions nothing is registered, and
            // notifications ignore the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = context.getString(StringResources.foregroundChannelId)
                // Low importance keeps the ongoing recording notification silent, matching the
                // disabled vibration and lights below.
                val foregroundChannel = NotificationChannel(
                    channelId,
                    "Live Session Recording",
                    NotificationManager.IMPORTANCE_LOW
                )
                foregroundChannel.apply {
                    description = "This notification will be present while a live session is being recorded"
                    enableVibration(false)
                    enableLights(false)
                }

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(foregroundChannel)
            }
        }

        fun createHighPriorityChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = context.getString(StringResources.highPriorityChannelId)
                // High importance lets alerts from showNotification appear as heads-up
                // notifications, with vibration and lights enabled.
                val highPriorityChannel = NotificationChannel(
                    channelId,
                    "Live Session Recording High Priority Notifications",
                    NotificationManager.IMPORTANCE_HIGH
                )
                highPriorityChannel.apply {
                    description = "Important events during live session recordings"
                    enableVibration(true)
                    enableLights(true)
                }

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(highPriorityChannel)
            }
        }

        /**
         * The package must declare a launch activity, because the two non-null assertions are
         * outside the try. Only a failure to load the activity class is logged and turned into
         * null, and a null result leaves the notification with no tap action.
         */
        private fun getMainActivityIntent(context: Context): Intent? {
            val pkgName: String = context.packageName
            val pkgManager: PackageManager = context.packageManager
            val launchIntent = pkgManager.getLaunchIntentForPackage(pkgName)!!
            val className = launchIntent.component!!.className
            return try {
                val clsActivity = Class.forName(className)
                Intent(context, clsActivity)
            } catch (ex: Exception) {
                LogRecorder.log(
                    "LiveNotificationManager:getMainActivityIntent --- Failed to create tappable notification --- message: ${ex.message}",
                    SessionState.NoSession
                )
                null
            }
        }

        private fun buildNotification(
            context: Context,
            channelId: String,
            title: String,
            body: String
        ): NotificationCompat.Builder {
            return NotificationCompat.Builder(context, channelId)
                // tapping the notification opens the app's launch activity, when it can be resolved
                .setContentIntent(
                    getMainActivityIntent(context)?.let { intent ->
                        TaskStackBuilder.create(context)
                        // Request code 0 and the same launch intent make every notification share
                        // one PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12
                        // or later.
                        PendingIntent.getActivity(
                            context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    }
                ).setContentTitle(title)
                .setTicker(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(DrawableResources.notificationIcon)
        }

        fun showNotification(context: Context, title: String, body: String) {
            val channelId = context.getString(StringResources.highPriorityChannelId)
            val notification =
                buildNotification(context, channelId, title, body)
                    .setOngoing(false)
                    .setVibrate(longArrayOf(0, 1000))
                    .build()

            // A fixed id derived from one resource string means each call replaces the previous
            // alert, so at most one is shown at a time.
            val notificationId = context.getString(StringResources.notificationId).hashCode()

            val mNotificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notificationId, notification)
        }
    }
}
