/*
 * Generated R ids for the upload worker's result and progress tags and its two channels.
 */
package uploader

/**
 * String resources of the upload worker's notifications.
 */
object Strings {
    val resultNotificationTag = R.string.notification_tag_file_upload_result
    val progressNotificationTag = R.string.notification_tag_file_upload_progress
    val statusChannelId = R.string.status_channel_id
    val uploadChannelId = R.string.upload_channel_id
}
