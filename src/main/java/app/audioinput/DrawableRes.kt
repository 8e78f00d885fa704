/*
 * Holds one generated R.color id for the recorder's notification.
 */
package app.audioinput

import com.prinonia.flutter.R

/**
 * notificationIcon is the colour of the notification icon.
 */
object DrawableRes {
    val notificationIcon = R.color.recorder_notification_icon
}
