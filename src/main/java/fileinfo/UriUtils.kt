/*
 * Two stateless helpers for locating media and converting its duration.
 */
package fileinfo

import android.net.Uri

import java.io.File
import java.util.concurrent.TimeUnit

object UriUtils {

    // A plain path has no scheme; it becomes a file:// URI
    fun parseUri(rawLocation: String): Uri {
        val uri = Uri.parse(rawLocation)
        return if (uri.scheme == null) Uri.fromFile(File(rawLocation)) else uri
    }

    // Converts a duration in milliseconds, as MediaMetadataRetriever gives it, to the given unit
    fun convertDuration(durationMillis: Long, unit: TimeUnit): Long {
        // TimeUnit.convert truncates, so 1999 ms in SECONDS gives 1.
        return unit.convert(durationMillis, TimeUnit.MILLISECONDS)
    }
}
