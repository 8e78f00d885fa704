/*
 * Builds recording paths of the form storage/fileId/fileName. The storage directory is an
 * app-specific external folder when external storage is mounted, otherwise the app's internal
 * files directory. A single helper instance is shared through the companion object.
 */
package com.prinonia.plugin.offline_audio_recorder

import android.content.Context
import android.os.Environment
import java.io.File

internal class RecordingFiles {
    internal class RecordingFilesHelper {
        private fun getStorageDir(context: Context): File {
            return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                // The !! throws if the external directory cannot be obtained.
                context.getExternalFilesDir("prinonia-voice-recording")!!
            } else {
                context.filesDir!!
            }
        }

        fun getStoragePath(context: Context): String {
            return getStorageDir(context).absolutePath
        }

        fun createDirectory(context: Context, fileId: String): Boolean {
            // mkdir creates only the last level and returns false if the directory already exists;
            // AudioRecorder ignores the result.
            return File(getDirectoryPath(context, fileId)).mkdir()
        }

        fun getFilePath(context: Context, fileId: String, fileName: String): String {
            // Builds the path string only; it does not create the file.
            return getDirectoryPath(context, fileId) + File.separator + fileName
        }

        private fun getDirectoryPath(context: Context, fileId: String): String {
            return getStoragePath(context) + File.separator + fileId
        }

    }

    companion object {
        val helper: RecordingFilesHelper = RecordingFilesHelper()
    }
}
