/*
 * Two distinct constant ids, so the notification kinds never collide.
 */
package app.audioinput

/**
 * The persistent notification is also the foreground one, so the recording service's posts replace it.
 */
object NotificationIds {
    fun persistentId(): Int = 1

    fun recordingId(): Int = 2
}
