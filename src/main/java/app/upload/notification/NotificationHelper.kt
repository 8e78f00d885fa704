/*
 * Builds the Notification objects that the upload code posts. createNotification forwards its
 * arguments unchanged to buildNotification. buildNotification asks getMainActivityIntent for the
 * app's launcher activity and, when one is found, wraps it in an immutable PendingIntent so that
 * tapping the notification opens the app. Every notification gets the given title and text, an
 * expandable big-text style, auto-cancel on tap, a fixed sub-text and, optionally, a progress bar.
 */
package app.upload.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import uploader.R

object NotificationHelper {
    fun createNotification(
        context: Context,
        channelId: String,
        title: String,
        isOngoing: Boolean,
        text: String,
        color: Int,
        progress: Int?
    ): Notification {
        return buildNotification(
            context,
            channelId,
            title,
            isOngoing,
            text,
            color,
            progress
        )
    }

    fun getMainActivityIntent(context: Context): Intent? {
        val packageName = context.packageName
        val packageManager = context.packageManager
        // Only the Class.forName call below is inside the try, while the launcher intent and its
        // component are asserted non-null here.
        val activityClassName = packageManager.getLaunchIntentForPackage(packageName)!!.component!!.className
        try {
            return Intent(context, Class.forName(activityClassName))
        } catch (e: java.lang.Exception) {
            // A class that cannot be loaded is logged and turned into a null result, so the
            // notification is still built but cannot be tapped.
            Log.d("SimpleUploader :: ", "Notification:getMainActivityIntent --- Failed to create tappable notification --- message: ${e.message}")
            return null
        }
    }

    fun buildNotification(
        context: Context,
        channelId: String,
        title: String,
        ongoing: Boolean,
        text: String,
        color: Int = 0,
        progress: Int? = null,
    ): Notification {
        val mBuilder = NotificationCompat.Builder(context, channelId)
        var intent = getMainActivityIntent(context)
        var pendingIntent: PendingIntent? = null
        if (intent !== null) {
            TaskStackBuilder.create(context)
            // Request code 0 is shared by every notification built here, so for the same launcher
            // intent the system hands back one PendingIntent.
            pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        mBuilder.setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.notification_icon)
            .setOngoing(ongoing)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setColor(color)
            .setAutoCancel(true)
            .setSubText("Scribewise")
            .setTicker(text)
        // The maximum is fixed at 100, so progress is a percentage: 40 fills 40% of the bar, and
        // null leaves out the bar.
        if (progress != null) mBuilder.setProgress(100, progress, false)
        return mBuilder.build()
    }
}
