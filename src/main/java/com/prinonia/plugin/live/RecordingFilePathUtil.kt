/*
 * Finds and removes a session's chunk files in the live folder under the app's files directory,
 * and reads chunk numbers from their names. A file belongs to a session when its path contains the
 * id's value. Each delete helper logs exceptions per file and moves on to the next. The two index
 * helpers parse the number from the least or greatest matching name.
 */
package com.prinonia.plugin.live

import android.content.Context
import app.session.PrinoniaId
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import java.io.File
import kotlin.math.max

abstract class RecordingFilePathUtil {
    companion object {
        fun getRecordingDirectory(context: Context): File {
            // The folder is not created here. If it does not exist, listFiles() returns null, and
            // each caller's ?. turns that into no work or a null result.
            return File(context.filesDir.toString()+ File.separator + "live" + File.separator)
        }

        fun deleteAllChunksFor(context: Context, prinoniaId: PrinoniaId) {
            LogRecorder.log("RecordingFilePathUtil:deleteAllChunksFor --- deleting all files for --- $prinoniaId",
                SessionState.CurrentSession(prinoniaId))
            getRecordingDirectory(context).listFiles()?.filter {
                // This is a plain substring test, so id "ab" also matches the files of id "abc".
                it.path.contains(prinoniaId.value)
            }?.forEach {
                try {
                    // delete() reports most failures by returning false rather than throwing, so
                    // the catch only sees exceptions such as SecurityException.
                    it.delete()
                } catch (ex: Exception) {
                    LogRecorder.log("RecordingFilePathUtil:deleteAllChunksFor --- error deleting file on fatal error, exception: ${ex.message}",
                        SessionState.CurrentSession(prinoniaId))
                }
            }
        }

        fun deleteAll(context: Context) {
            LogRecorder.log("RecordingFilePathUtil:deleteAll --- deleting all the files",
                SessionState.NoSession)
            getRecordingDirectory(context).listFiles()?.forEach {
                try {
                    it.delete()
                } catch (ex: Exception) {
                    LogRecorder.log("RecordingFilePathUtil:deleteAll --- error deleting file on hard stop, exception: ${ex.message}",
                        SessionState.NoSession)
                }
            }
        }

        fun getChunkPathPrefix(context: Context, prinoniaId: PrinoniaId): String {
            // For id "abc" this gives ".../live/prinonia-id-abc-chunk-"; files look like
            // "prinonia-id-abc-chunk-7.<ext>".
            return "${getRecordingDirectory(context).absolutePath}${File.separator}prinonia-id-${prinoniaId.value}-chunk-"
        }

        fun deleteLastSavedChunkFor(context: Context, prinoniaId: PrinoniaId) {
            try {
                LogRecorder.log("RecordingFilePathUtil:deleteLastSavedChunkFor --- deleting last saved file for --- $prinoniaId",
                    SessionState.CurrentSession(prinoniaId))
                // listFiles() has no order. Chunk numbers are zero-padded, so the greatest name is the last chunk saved.
                val chunkToDelete = getRecordingDirectory(context).listFiles()?.filter {
                    it.path.contains(prinoniaId.value)
                }?.maxByOrNull { it.name }
                // If no file matches, chunkToDelete is null and nothing is deleted.
                chunkToDelete?.delete()
            } catch (ex: Exception) {
                LogRecorder.log("RecordingFilePathUtil:deleteLastSavedChunkFor --- error deleting file on fatal error, exception: ${ex.message}",
                    SessionState.CurrentSession(prinoniaId))
            }
        }

        fun getFirstChunkIndex(context: Context, prinoniaId: PrinoniaId): Int? {
            val firstChunkName = getRecordingDirectory(context).listFiles()?.filter {
                it.path.contains(prinoniaId.value)
            }?.minByOrNull { it.name }?.name

            // Names compare as strings, so "chunk-10" sorts before "chunk-9". The minimum is the
            // lowest number only when all the numbers have the same width.
            firstChunkName?.let{firstChunkNameInFolder ->
                val chunkNumberStartIdx = firstChunkNameInFolder.indexOf("chunk-") + "chunk-".length
                val chunkNumberEndIdx = firstChunkNameInFolder.indexOfAny(charArrayOf('.', '_'), chunkNumberStartIdx)
                // For "prinonia-id-abc-chunk-7.m4a", the text between "chunk-" and the first '.'
                // or '_' is "7", giving 7. A name with neither character makes the end index -1,
                // and substring throws.
                val firstChunkIndex = firstChunkNameInFolder.substring(chunkNumberStartIdx, chunkNumberEndIdx).toInt()
                return firstChunkIndex
            }
            return null
        }



        fun getLastChunkIndex(context: Context, prinoniaId: PrinoniaId): Int? {
            val lastChunkName = getRecordingDirectory(context).listFiles()?.filter {
                it.path.contains(prinoniaId.value)
            }?.maxByOrNull { it.name }?.name
            lastChunkName?.let{ lastChunkNameInFolder ->
                val chunkNumberStartIdx = lastChunkNameInFolder.indexOf("chunk-") + "chunk-".length
                val chunkNumberEndIdx = lastChunkNameInFolder.indexOfAny(charArrayOf('.', '_'), chunkNumberStartIdx)
                // Returns one less than the greatest chunk number, never below zero: chunk 7 gives
                // 6, and chunk 0 gives max(-1, 0) = 0.
                return max((lastChunkNameInFolder.substring(chunkNumberStartIdx, chunkNumberEndIdx)
                    .toInt() - 1),0)

            }
            return null


        }



    }
}
