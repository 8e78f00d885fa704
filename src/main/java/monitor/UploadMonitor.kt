/*
 * Keeps one process-wide map of uploads keyed by file id and has it persisted to a JSON file.
 * getInstance builds the single instance on its first call, loading the map from the file; later
 * calls ignore their file, interval and scope. Each mutating method runs on
 * MonitorDispatcher.dispatcher, changes the map, then calls applyWatch, which hands the map to
 * MonitorScheduler, whose task later writes it out.
 */
package monitor

import android.util.Log
import com.prinonia.simple_uploader.workmanager.UploadDetails
import com.prinonia.simple_uploader.workmanager.Uploads
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import uploader2.UploadStatus
import uploader2.UploadStatus.ENQUEUED
import uploader2.UploadStatus.STARTED
import uploader2.jsonConfig

class UploadMonitor private constructor(
    private val scheduler: MonitorScheduler,
    private val uploads: Uploads,
    private val monitorFile: File
) {

    fun resume() {
        scheduler.resume()
    }

    fun pause() {
        scheduler.pause()
    }

    companion object {

        @Volatile
        private lateinit var instance: UploadMonitor

        fun getInstance(monitorFile: File, intervalSeconds: Int, scope: CoroutineScope): UploadMonitor =
            synchronized(this) {
                if (!::instance.isInitialized) {
                    Log.d("SimpleUploader :: ", "creating instance of MonitoringFile")
                    instance = UploadMonitor(
                        scheduler = MonitorScheduler(
                            scope, intervalSeconds
                        ),
                        uploads = this.readUploads(monitorFile),
                        monitorFile = monitorFile
                    )
                }
                instance
            }

        /**
         * A missing file is created empty, and blank content yields an empty Uploads instead of a
         * decode error; malformed JSON still makes decodeFromString throw.
         */
        fun readUploads(file: File): Uploads {
            if (file.exists().not()) {
                file.createNewFile()
            }
            return file.readText().let {
                if (it.isBlank()) Uploads()
                else jsonConfig.decodeFromString(Uploads.serializer(), it)
            }
        }
    }

    suspend fun clearUploads() = withContext(MonitorDispatcher.dispatcher) {
        uploads.listOfUploads.clear()
        applyWatch(monitorFile, uploads)
    }

    suspend fun containsUpload(fileId: String): Boolean = withContext(MonitorDispatcher.dispatcher) {
        uploads.listOfUploads[fileId] != null
    }

    suspend fun removeUploads(fileIds: List<String>) = withContext(MonitorDispatcher.dispatcher) {
        // Builds a new map instead of removing in place, and matches ids against each entry's
        // fileId field, not its key.
        uploads.listOfUploads = uploads.listOfUploads
            .filter {
                !fileIds.contains(it.value.fileId)
            }
            .toMutableMap()
        applyWatch(monitorFile, uploads)
    }

    suspend fun addUpload(fileId: String, filename: String, file: File) = withContext(MonitorDispatcher.dispatcher) {
        uploads.listOfUploads[fileId] = UploadDetails(
            status = ENQUEUED, fileId = fileId, filename = filename, relativeFilePath = file.absolutePath
        )
        applyWatch(monitorFile, uploads)
    }

    suspend fun updateUploadStatus(
        file: File,
        fileId: String,
        status: UploadStatus,
        progress: Int = 0,
        message: String = "",
        prinoniaId: String = "",
    ) = withContext(MonitorDispatcher.dispatcher) {
        // Throws NullPointerException if fileId was never added; omitted progress, message and
        // prinoniaId reset to defaults.
        uploads.listOfUploads[fileId] = uploads.listOfUploads[fileId]!!.copy(
            status = status, progress = progress, message = message, prinoniaId = prinoniaId
        )
        // Uses the file passed in, not the monitorFile field, so the scheduler is handed whichever
        // file the caller gives.
        applyWatch(file, uploads)
    }

    private fun applyWatch(file: File, uploads: Uploads) {
        // When any upload is STARTED, the current task is cancelled and replaced by one whose
        // first run is immediate, so the write happens at once. Otherwise the existing task just
        // receives the uploads and writes on its next tick.
        val filter = uploads.listOfUploads.filter {
            it.value.status == STARTED
        }
        if (filter.isNotEmpty()) {
            scheduler.restartWatching(file, uploads)
        } else {
            scheduler.startWatching(file, uploads)
        }
    }

}
