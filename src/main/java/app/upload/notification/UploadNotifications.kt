/*
 * Builds four notifications for one file's upload: waiting, progress, success and failure. Each
 * uses a title from a string resource unless a title is passed in. Waiting and success texts go
 * through truncateWithSuffix to cap their length, while progress and failure texts embed the
 * filename unchanged. Only the progress notification is ongoing, tinted and shows a bar.
 */
package app.upload.notification

import android.app.Notification
import android.content.Context
import androidx.core.content.ContextCompat
import uploader.R

class UploadNotifications(val context: Context, val filename: String, val title: String = context.getString(R.string.upload_notification_title)) {
    fun truncateWithSuffix(
        filename: String,
        suffix: String
    ): String {
        var fileTitle: String = filename
        // A truncated result always comes to 240 characters. With a 26-character suffix, max is
        // 211, so a longer name keeps 210 characters plus three dots, and the joining space and
        // the suffix add 27.
        val max = 237 - suffix.length
        if (filename.length > max) {
            fileTitle = filename.substring(0, max - 1) + "..."
        }
        return fileTitle + " " + suffix
    }

    fun buildSuccessNotification(channelId: String): Notification {
        return NotificationHelper.buildNotification(
            context,
            channelId,
            title,
            false,
            truncateWithSuffix(filename, " was successfully uploaded to Scribewise. Transcription will now start")
        )
    }

    fun buildWaitingNotification(channelId: String): Notification {
        return NotificationHelper.buildNotification(
            context,
            channelId,
            title,
            false,
            truncateWithSuffix(filename, " is waiting to be uploaded")
        )
    }

    fun buildProgressNotification(progress: Int, channelId: String): Notification {
        return NotificationHelper.createNotification(
            context,
            channelId,
            title,
            true,
            "Uploading $progress% $filename",
            ContextCompat.getColor(context, R.color.notification_color),
            progress
        )
    }

    fun buildFailureNotification(channelId: String): Notification {
        return NotificationHelper.buildNotification(
            context,
            channelId,
            title,
            false,
            "Upload has failed $filename"
        )
    }
}
