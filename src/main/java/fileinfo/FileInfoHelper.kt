/*
 * Reads media metadata and copies a local file into the shared Downloads folder for the Flutter
 * channel handler. Each metadata getter opens its own MediaMetadataRetriever on the parsed
 * location and reads one key inside runCatching, so any failure becomes null plus a printed
 * message, and then releases the retriever. The two copy methods report their outcome through the
 * given MethodChannel.Result instead of returning it. The legacy one writes straight to the public
 * Downloads directory. The scoped one needs getMimeType to succeed, then inserts a MediaStore
 * Downloads row and streams into the URI that insert returns.
 */
package fileinfo

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.provider.MediaStore

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * The Context supplies the content resolver and the data source for every MediaMetadataRetriever;
 * the plugin passes the application context.
 */
class FileInfoHelper(val context: Context) {

    /**
     * Writes to the public Downloads directory by raw path, which the plugin uses only below API
     * 29; FileOutputStream truncates an existing file of the same name there.
     */
    fun copyFileToDownloadLegacy(filePath: String, result: MethodChannel.Result) {
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            //Get The File Name From the File Path
            // `substringAfterLast()` ensures that a file Uri will only take the file name and not the whole path
            val fileName = filePath.substringAfterLast("/")
            // For "/cache/song.mp3" the target becomes <Downloads>/song.mp3, keeping the
            // extension, unlike the scoped variant's display name.
            val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

            inputStream = FileInputStream(UriUtils.parseUri(filePath).path)
            outputStream = FileOutputStream(downloadPath + "/" + fileName)
            inputStream.use { input ->
                outputStream.use { output ->
                    input.copyTo(output, bufferSize = DEFAULT_BUFFER_SIZE)
                }
            }
            // Reached only after the whole copy finished; any exception from opening or copying
            // goes to the catch and is reported with its message as details.
            result.success(null)
        } catch (e: Exception) {
            result.error("Exception while copying file", "Exception while copying file in api below 29",e.localizedMessage)
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * Used from API 29 on, where writing goes through MediaStore rather than a raw path, so the
     * inserted row's columns decide where the file lands.
     */
    fun copyFileToDownloadScoped(filePath: String, result: MethodChannel.Result) {
        // Get the file name from the file path
        val displayName = filePath.substringAfterLast("/").substringBefore(".")
        // The MIME type comes from media metadata, so a file MediaMetadataRetriever cannot read
        // ends with an error here and no MediaStore row is inserted.
        val mimeType: String? = getMimeType(filePath)

        if (mimeType == null){
            result.error("missingFileMimeType", "Unable to find file mimeType", "mimeType is null")
            return
        }

        // DISPLAY_NAME is cut at the first dot, so "/cache/my.song.mp3" gives "my"; RELATIVE_PATH
        // set to the Downloads directory name places the row under Downloads.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val resolver = context.contentResolver
        // A null URI means no row was created; copying is skipped and contentResolverNull is
        // reported.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        if(uri != null){
            var inputStream: FileInputStream? = null
            var outputStream: OutputStream? = null
            try {
                inputStream = FileInputStream(UriUtils.parseUri(filePath).path)
                // A null stream from openOutputStream makes the !! in the copy throw, which the
                // catch below reports as an error.
                outputStream = resolver.openOutputStream(uri)
                inputStream.use { input ->
                    outputStream.use { output ->
                        input.copyTo(output!!, bufferSize = DEFAULT_BUFFER_SIZE)
                    }
                }
                result.success(null)
            }catch (e: Exception) {
                result.error("Exception while copying file", "Exception while copying file in api 29 or above",e.localizedMessage)
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        }else{
            result.error("contentResolverNull", "Content resolver returns null", "uri returned from ContentResolver is null")
        }
    }

    /**
     * Parses the location to a path and uses File.length, which gives 0 for a missing file; a URI
     * with no path throws at the !!.
     */
    fun getFileSize(rawLocation: String): Long {
        val filePath =  UriUtils.parseUri(rawLocation).path!!
        val file = File(filePath)
        return file.length()
    }

    /**
     * The duration key holds milliseconds as text; it is parsed to Long and passed to
     * UriUtils.convertDuration with TimeUnit.SECONDS, while a missing key, unreadable source or
     * non-numeric text gives null.
     */
    fun getDuration(rawLocation: String): Long? {
        val retriever = MediaMetadataRetriever()
        val duration = runCatching {
            retriever.setDataSource(context, UriUtils.parseUri(rawLocation))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        }.onFailure {
            println("Failed to determine media length for file: [$rawLocation], error: [$it]")
        }.getOrNull()?.let { UriUtils.convertDuration(it, TimeUnit.SECONDS) }
        // Release runs whether or not reading failed, because runCatching keeps exceptions from
        // escaping.
        retriever.release()
        return duration
    }

    // Get mime type
    fun getMimeType(rawLocation: String): String?  {
        // Returns the MIME type stored in the media metadata, or null when the key is absent or
        // reading fails; copyFileToDownloadScoped depends on a non-null result.
        val retriever = MediaMetadataRetriever()
        val mimeType = runCatching {
            retriever.setDataSource(context, UriUtils.parseUri(rawLocation))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        }.onFailure {
            println("Failed to determine mimeType for file: [$rawLocation], error: [$it]")
        }.getOrNull()
        retriever.release()
        return mimeType
    }

    // Get Modified Date
    fun getModifiedDate(rawLocation: String): String? {
        // The date key is returned as the raw metadata string with no parsing, so its format is
        // whatever the file carries; null when absent or unreadable.
        val retriever = MediaMetadataRetriever()
        val modifiedDate = runCatching {
            retriever.setDataSource(context, UriUtils.parseUri(rawLocation))
            // No real way to tell if that was creation or modified date.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
        }.onFailure {
            println("Failed to determine creation or modified date for file: [$rawLocation], error: [$it]")
        }.getOrNull()
        retriever.release()
        return modifiedDate
    }
}
