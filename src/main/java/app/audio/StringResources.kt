/*
 * These are generated R string ids, not text; callers resolve them through a Context, so even the
 * channel and notification ids live as string resources.
 */
package app.audio

import com.prinonia.flutter.R

/**
 * String resources of the live engine's notifications.
 */
object StringResources {
    val foregroundTitle = R.string.live_foreground_title
    val foregroundChannelId = R.string.live_foreground_channel_id
    val foregroundNotificationId = R.string.live_foreground_notification_id
    val highPriorityChannelId = R.string.live_high_priority_channel_id
    val notificationId = R.string.live_notification_id
}
