/*
 * Tests the file_info channel's getFileInformation and copyFileToDownload through a FlutterHost.
 * Each audio file is a one-second sine encoded by a real ffmpeg process, while the metadata
 * MediaMetadataRetriever reports for it is set per test through Robolectric's shadow, so date,
 * duration and mime type vary independently of the bytes. Copies are checked through the content
 * resolver's shadow for MediaStore inserts or, with SDK_INT forced below 29, by reading the public
 * Downloads folder.
 */
package fileinfo

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever.METADATA_KEY_DATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import testing.FlutterHost

@RunWith(RobolectricTestRunner::class)
class FileInfoPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test gets its own host and engine.
     */
    private val host = FlutterHost()

    private fun call(method: String, arguments: Any?) = host.call("file_info", method, arguments)

    private fun answer(kind: String, value: Any?) = FlutterHost.Answer(kind, value)

    // A real audio file from ffmpeg; Robolectric's MediaMetadataRetriever answers the metadata given here for it.
    private fun audio(name: String, metadata: Map<Int, String>): File {
        val file = File(context.cacheDir, name)
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1", file.path)
        // A non-zero exit fails the test here rather than at a later assertion on an empty file.
        assertEquals(0, ffmpeg.inheritIO().start().waitFor())
        val source = DataSource.toDataSource(context, Uri.fromFile(file))
        metadata.forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        return file
    }

    private fun fileUrl(file: File) = mapOf("fileUrl" to file.path)

    @Test
    fun getFileInformationAnswersDateDurationAndSizeForAPathOrFileUri() {
        // A duration of 2999 ms comes back as 2 seconds, so it is truncated, not rounded; the date
        // string comes back as stored.
        val file = audio("take one.m4a", mapOf(METADATA_KEY_DURATION to "2999", METADATA_KEY_DATE to "20240101T101010.000Z"))
        val expected = answer("success", mapOf("modifiedDateTimeString" to "20240101T101010.000Z", "durationInSeconds" to 2L, "fileSizeInBytes" to file.length()))
        assertEquals(expected, call("getFileInformation", fileUrl(file)))
        assertEquals(expected, call("getFileInformation", mapOf("fileUrl" to Uri.fromFile(file).toString())))
    }

    @Test
    fun getFileInformationAnswersMissingFileInfoOnlyWithoutDateAndDuration() {
        val durationOnly = audio("a.m4a", mapOf(METADATA_KEY_DURATION to "4000"))
        // A duration without a date still succeeds, with a null date string.
        assertEquals(answer("success", mapOf("modifiedDateTimeString" to null, "durationInSeconds" to 4L, "fileSizeInBytes" to durationOnly.length())),
            call("getFileInformation", fileUrl(durationOnly)))
        // With neither key set the answer is the missingFileInfo error.
        assertEquals(answer("missingFileInfo", "Unable to find file information"), call("getFileInformation", fileUrl(audio("b.m4a", mapOf()))))
    }

    @Test
    fun copyFileToDownloadFromApi29InsertsIntoMediaStoreDownloads() {
        val file = audio("take.m4a", mapOf(METADATA_KEY_MIMETYPE to "audio/mp4"))
        val resolver = shadowOf(context.contentResolver)
        val copy = ByteArrayOutputStream()
        // The output stream is registered for id 1, the id the first insert into Downloads is
        // expected to receive, so the copied bytes land in copy.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), copy)

        assertEquals(answer("success", null), call("copyFileToDownload", fileUrl(file)))
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        // The display name drops the extension: take.m4a becomes take.
        assertEquals(listOf("take", "audio/mp4", Environment.DIRECTORY_DOWNLOADS), listOf(
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH
        ).map { insert.contentValues.getAsString(it) })
        assertArrayEquals(file.readBytes(), copy.toByteArray())
    }

    @Test
    fun copyFileToDownloadFromApi29AnswersTheErrorOfAFailedCopy() {
        val gone = File(context.cacheDir, "gone.m4a")
        // gone.m4a is never created, only given a mime type, so the answer is the copy error
        // rather than missingFileMimeType.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(gone)), METADATA_KEY_MIMETYPE, "audio/mp4")
        assertEquals(answer("Exception while copying file", "Exception while copying file in api 29 or above"), call("copyFileToDownload", fileUrl(gone)))
        assertEquals(answer("missingFileMimeType", "Unable to find file mimeType"), call("copyFileToDownload", fileUrl(audio("c.m4a", mapOf()))))
        // Only the first copy reached MediaStore: the one without a mime type ended at its answer.
        assertEquals(1, shadowOf(context.contentResolver).insertStatements.size)
    }

    @Test
    fun copyFileToDownloadBelowApi29CopiesIntoThePublicDownloadsFolder() {
        val file = audio("take.m4a", mapOf())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK_INT to P, API 28, to take the pre-29 path; finally puts the real value back
        // for the tests after this one.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(answer("success", null), call("copyFileToDownload", fileUrl(file)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Here the copy keeps its file name with the extension.
        assertArrayEquals(file.readBytes(), File(downloads, "take.m4a").readBytes())
    }

    @Test
    fun callsWithoutFileUrlAnswerInvalidArgs() {
        assertEquals(answer("invalidArgs", "1 or more of your arguments are invalid"), call("getFileInformation", mapOf("path" to "x")))
        assertEquals(answer("invalidArgs", "1 or more of your arguments are invalid"), call("copyFileToDownload", null))
    }
}
