/*
 * Holds the recorder notification's small-icon drawable id from R.
 */
package app.audioinput

import com.prinonia.flutter.R

object IconRes {
    val smallIcon = R.drawable.recorder_notification_icon
}
