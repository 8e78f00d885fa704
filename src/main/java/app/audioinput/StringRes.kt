/*
 * Generated string ids for two recorder notification channels, a high-priority one and a
 * persistent one, each with a channel id, name, description and notification title; callers
 * resolve them through a Context when creating channels and posting.
 */
package app.audioinput

import com.prinonia.flutter.R

/**
 * Strings of the recorder's notification channels and notifications.
 */
object StringRes {
    val highPriorityChannelId = R.string.recorder_high_priority_channel_id
    val highPriorityChannelName = R.string.recorder_high_priority_channel_name
    val highPriorityChannelDescription = R.string.recorder_high_priority_channel_description
    val highPriorityNotificationTitle = R.string.recorder_high_priority_notification_title
    val persistentChannelId = R.string.recorder_persistent_channel_id
    val persistentChannelName = R.string.recorder_persistent_channel_name
    val persistentChannelDescription = R.string.recorder_persistent_channel_description
    val persistentNotificationTitle = R.string.recorder_persistent_notification_title
}
