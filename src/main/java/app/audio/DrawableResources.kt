/*
 * Holds one generated R drawable id for building notifications.
 */
package app.audio

import com.prinonia.flutter.R

/**
 * Drawable resources of the live engine's notifications.
 */
object DrawableResources {
    val notificationIcon = R.drawable.notification_icon
}
