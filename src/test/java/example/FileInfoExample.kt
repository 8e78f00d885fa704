/*
 * Shows the `file_info` channel's answers for a real audio file, and for a call with no arguments,
 * on a FlutterHost. ffmpeg writes a 3-second sine into the cache folder; the metadata a device
 * would read from that file is then registered for its data source, so that `getFileInformation`
 * has values to return. The copy to Downloads is checked through the content resolver: the output
 * stream is registered for a Downloads row, and the single MediaStore insert is printed with the
 * number of bytes copied.
 */
package example

import android.content.ContentUris
import android.media.MediaMetadataRetriever.METADATA_KEY_DATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testing.FlutterHost
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A media file's information and its copy to Downloads. The file is a real one from ffmpeg; Robolectric's
 * MediaMetadataRetriever reads no files, so it is told the metadata that a device would read from it.
 */
internal fun fileInfoExample(host: FlutterHost) {
    val app = RuntimeEnvironment.getApplication()
    val file = File(app.cacheDir, "interview.m4a")
    // `waitFor` blocks until ffmpeg has finished, so the file is complete before it is described
    // or copied.
    ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=3", file.path).inheritIO().start().waitFor()
    val source = DataSource.toDataSource(app, Uri.fromFile(file))
    // A duration of 3000 matches the sine's 3 seconds, given in milliseconds.
    mapOf(METADATA_KEY_DURATION to "3000", METADATA_KEY_DATE to "20261215T101010.000Z", METADATA_KEY_MIMETYPE to "audio/mp4")
        .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
    host.show("file_info", "getFileInformation", mapOf("fileUrl" to Uri.fromFile(file).toString()))
    // An empty argument map shows the answer when `fileUrl` is missing.
    host.show("file_info", "getFileInformation", mapOf<String, Any>())

    val copy = ByteArrayOutputStream()
    // Writes to the Downloads row with id 1 land in `copy`, so the copied bytes can be counted.
    shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), copy)
    host.show("file_info", "copyFileToDownload", mapOf("fileUrl" to file.path))
    // `single` fails unless the copy made exactly one MediaStore insert.
    val insert = shadowOf(app.contentResolver).insertStatements.single()
    // Comparing the bytes written with the file's length shows whether the whole file was copied.
    println("  MediaStore insert into ${insert.uri}: ${insert.contentValues}; ${copy.size()} of ${file.length()} bytes copied")
}
