package app.audioinput

import android.content.Context
import android.media.MediaRecorder

object FilePaths {
    /**
     * MediaRecorder(Context) exists from API 31 (S) on.
     */
    fun createMediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)
}
