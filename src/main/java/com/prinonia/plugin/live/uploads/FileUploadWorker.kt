/*
 * Uploads finished recording chunks from the recording directory to presigned URLs from the live
 * engine, as a retrying WorkManager job. The companion keeps a process-wide cache of signed URLs
 * per session. cachePresignedUrls fills that cache from an initial list, and PresignedUploader
 * reads it and refreshes it in batches of 100 when a file has no usable URL. Each Live run of
 * doWork builds a PresignedUploader over that cache and calls upload, which renames ready files,
 * uploads them in path order, deletes each one on success and emits timing and error events. The
 * resulting UploadStatus decides whether WorkManager finishes the job, retries it after linear
 * backoff or gives up. Local sessions skip uploading and only emit the start and finish events.
 */
package com.prinonia.plugin.live.uploads

import app.session.PrinoniaId
import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.uploads.chunk.SignedUrl
import app.uploads.chunk.toEpochSeconds
import com.prinonia.plugin.live.EngineMode
import com.prinonia.plugin.live.EngineMode.EngineLocation
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.PresignedUrl
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import java.util.Date
import java.util.concurrent.TimeUnit
import android.os.SystemClock
import app.audio.InfoTag
import app.audio.PrinoniaError
import app.uploads.chunk.getCachedUrl
import app.uploads.chunk.getChunkNumber
import app.uploads.chunk.getPrinoniaIdFromFile
import app.uploads.chunk.hasFileEntry
import app.uploads.chunk.isExpired
import app.uploads.chunk.isFailed
import app.uploads.chunk.isSuccessful
import app.uploads.chunk.isServerError
import app.uploads.chunk.isPrinoniaIdMissing
import com.prinonia.plugin.live.ApiClient
import com.prinonia.plugin.live.RecordingFilePathUtil
import com.prinonia.plugin.live.UploadResult as SignedUrlResponse
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import uploader2.RetryPolicy
import java.io.File

internal class FileUploadWorker(
    private val context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    companion object {
        /**
         * Lives in the companion, so it outlasts single runs and is shared by every worker and
         * uploader in the process. It is keyed by session id, then by the file number as text.
         */
        val presignedUrlCache = mutableMapOf<PrinoniaId, MutableMap<String, SignedUrl>>()
        /**
         * Replaces the session's whole entry, so any URL cached earlier for that session is
         * dropped. With a duplicate fileNo the later entry wins, and an empty list stores an empty
         * map. Expiry is the current epoch seconds plus expiresIn; for example, 1000 plus 300
         * gives 1300.
         */
        fun cachePresignedUrls(presignedUrls: List<PresignedUrl>, prinoniaId: PrinoniaId) {
            LogRecorder.log(
                "FileUploadWorker: --- start live engine with some presigned URLs --- numberToStartWith: ${presignedUrls.size}",
                SessionState.CurrentSession(prinoniaId)
            )
            val cachedPresignedUrls = mutableMapOf<String, SignedUrl>()

            presignedUrls.map {
                cachedPresignedUrls[it.fileNo] = SignedUrl(
                    url = it.presignedUrl,
                    expirationTimestamp = Date().toEpochSeconds() + it.expiresIn
                )
            }

            presignedUrlCache[prinoniaId] = cachedPresignedUrls
        }

        /**
         * Empties the cache for every session, not just one, so later uploads have to request
         * their URLs again.
         */
        fun clearPresignedUrls() {
            LogRecorder.log("FileUploadWorker: --- clearing signed urls ---", SessionState.NoSession)
            presignedUrlCache.clear()
        }

        /**
         * Enqueues a new job on every call without looking for existing ones;
         * ensureUploadScheduled does that check first. Retries wait n times 10 seconds after the
         * nth failed run.
         */
        fun scheduleUpload(
            context: Context,
            accessToken: String,
            liveEngineEndpoint: String,
            currentSessionPrinoniaId: PrinoniaId,
        ) {

            val uploadRequest = OneTimeWorkRequestBuilder<FileUploadWorker>()
                .addTag("fileUploader")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10L,
                    TimeUnit.SECONDS
                )
                .setInputData(
                    Data.Builder()
                        .putString("ACCESS_TOKEN", accessToken)
                        .putString("LIVE_ENGINE", liveEngineEndpoint)
                        .putString("CURRENT_SESSION_PRINONIA_ID", currentSessionPrinoniaId.value)
                        .build()
                )

                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
                .build()

            WorkManager.getInstance(context).enqueue(uploadRequest)
        }

        fun ensureUploadScheduled(
            context: Context,
            accessToken: String,
            liveEngineEndpoint: String,
            currentSessionPrinoniaId: PrinoniaId,
        ) {
            // get() blocks the calling thread until WorkManager answers.
            val workInfos = WorkManager.getInstance(context).getWorkInfosByTag("fileUploader").get()
            // Only running or enqueued jobs count. A blocked, succeeded, failed or cancelled job
            // with this tag is ignored, so a job that gave up after a fatal error lets a new one
            // be scheduled.
            val workInProgress: WorkInfo? = workInfos.firstOrNull { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            if (workInProgress == null) {
                LogRecorder.log("FileUploadWorker: --- no work in progress, schedule one ---", SessionState.CurrentSession(currentSessionPrinoniaId))
                scheduleUpload(context, accessToken, liveEngineEndpoint, currentSessionPrinoniaId)
            } else {
                LogRecorder.log("FileUploadWorker: --- work in progress, no need to schedule a new job ---", SessionState.CurrentSession(currentSessionPrinoniaId))
            }
        }

        /**
         * Running jobs are cancelled and queued ones dropped. Files on disk and the URL cache are
         * left as they are.
         */
        fun stopUploads(context: Context) {
            LogRecorder.log("FileUploadWorker: --- stopping ---", SessionState.NoSession)
            // Cancels work tagged "fileUploader".
            WorkManager.getInstance(context).cancelAllWorkByTag("fileUploader")
        }
    }

    /**
     * Each key matches one written by scheduleUpload. A missing value throws IllegalStateException
     * with the given message, which fails the run.
     */
    override suspend fun doWork(): Result {
        val prinoniaId = checkNotNull(inputData.getString("CURRENT_SESSION_PRINONIA_ID")) { "Started FileUploadWorker without a prinoniaId" }.let(::PrinoniaId)
        val liveEngineEndpoint = checkNotNull(inputData.getString("LIVE_ENGINE")) { "Started FileUploadWorker without a live engine endpoint" }
        val accessToken = checkNotNull(inputData.getString("ACCESS_TOKEN")) { "Started FileUploadWorker without an access token" }

        when (EngineMode.get().locationFor(prinoniaId)) {
            // Emits the start and finish events back to back without touching any file.
            EngineLocation.Local -> {
                LogRecorder.log("FileUploadWorker --- Starting ---", SessionState.CurrentSession(prinoniaId))
                RecordingEvents.engineEvents.emit(LiveEngineEvent.FilesWillStartToUpload(prinoniaId))
                RecordingEvents.engineEvents.emit(LiveEngineEvent.NoMoreFilesToUpload(prinoniaId))
                return Result.success()
            }

            EngineLocation.Live -> {
                // runAttemptCount is passed in so retry decisions inside the uploader reflect how
                // often WorkManager has rerun this job. Idle means a fatal error and ends the job,
                // Uploading asks for another run after backoff, and Completed ends the job
                // successfully.
                val result = PresignedUploader(context, accessToken, liveEngineEndpoint, presignedUrlCache, RetryPolicy(runAttemptCount)).upload(prinoniaId)

                return when (result) {
                    UploadStatus.Idle -> Result.failure()
                    UploadStatus.Uploading -> Result.retry()
                    UploadStatus.Completed -> Result.success()
                }
            }
        }
    }
}

/**
 * signedUrlMap is the shared companion cache, so URLs fetched here are seen by later runs. upload
 * is the only public entry point; the private methods feed it one file at a time.
 */
class PresignedUploader(
    private val context: Context,
    private val accessToken: String,
    private val liveEngineEndpoint: String,
    private val signedUrlMap: MutableMap<PrinoniaId, MutableMap<String, SignedUrl>>,
    private val runAttempt: RetryPolicy
) {
    /**
     * Builds a fresh map from the response and stamps each URL with the current epoch seconds plus
     * its expiresIn. The caller swaps this map in for the session's whole entry.
     */
    private fun mapSignedUrls(
        transcriptId: PrinoniaId,
        list: List<SignedUrlData>
    ): MutableMap<String, SignedUrl> {
        val map = mutableMapOf<String, SignedUrl>()

        list.map {
            LogRecorder.log("FileUploadWorker: --- assigning a signed url to file --- fileNo: ${it.fileNo}", SessionState.CurrentSession(transcriptId))
            map.put(it.fileNo, SignedUrl(it.presignedUrl, Date().toEpochSeconds() + it.expiresIn))
        }

        return map
    }

    /**
     * Lists the directory again after a pass, so it also sees uploadable files written while the
     * pass ran. A missing or unreadable directory gives an empty list.
     */
    private fun findPendingFiles(): List<File> {
        return RecordingFilePathUtil.getRecordingDirectory(context).listFiles()?.filter(isUploadable()) ?: listOf()
    }

    /**
     * Asks the live engine for signed URLs for this session, sending fileNo and batchAhead
     * (callers pass 100). A 200 response stores the URLs. A server error is recoverable while
     * runAttempt.shouldRetry() allows it, and any other status is fatal, with the body in the
     * message. Any exception, including a body that fails to decode, is recoverable.
     */
    private suspend fun generateSignedUrlsInBulk(transcriptId: PrinoniaId, fileNo: String, batchAhead: Int): UploadResult {
        return try {
            val response = ApiClient.requestPresignedUrl(
                liveEngineEndpoint,
                accessToken,
                SignedUrlRequestBody(
                    transcriptId.value,
                    fileNo,
                    batchAhead
                )
            )

            if (response.status == HttpStatusCode.OK) {
                if (!signedUrlMap.containsKey(transcriptId)) {
                    signedUrlMap[transcriptId] = mutableMapOf()
                }

                val text = response.body<String>()
                val signedUrls = Json.decodeFromString<SignedUrlRequestResponse>(text)

                // Replaces the session's map rather than merging into it, so URLs cached earlier
                // for files outside this response are dropped.
                mapSignedUrls(transcriptId, signedUrls.data).also { signedUrlMap[transcriptId] = it }
                LogRecorder.log("FileUploadWorker: --- generateSignedUrlsInBulk successful --- numberOfPresignedUrls: ${signedUrlMap[transcriptId]!!.size}", SessionState.CurrentSession(transcriptId))

                UploadResult.Success(transcriptId)
            } else if (response.status.isServerError() && runAttempt.shouldRetry()) {
                LogRecorder.log("FileUploadWorker: --- retrying generateSignedUrlsInBulk --- attempt: $runAttempt", SessionState.CurrentSession(transcriptId))
                UploadResult.RecoverableError(transcriptId)
            } else {
                val msg = "FileUploadWorker: --- generateSignedUrlsInBulk failed with a fatal error --- status code: ${response.status}, body: ${response.bodyAsText()}, attempt: $runAttempt"
                LogRecorder.log(msg, SessionState.CurrentSession(transcriptId))
                UploadResult.FatalError(transcriptId, msg)
            }
        } catch (exc: Exception) {
            LogRecorder.log("FileUploadWorker: --- generateSignedUrlsInBulk failed with a recoverable exception --- exception: $exc", SessionState.CurrentSession(transcriptId))
            UploadResult.RecoverableError(transcriptId)
        }
    }

    /**
     * Gets a current URL for one file, with the session id and chunk number read from the file
     * through getPrinoniaIdFromFile and getChunkNumber. It requests a batch when the cache has no
     * entry for the file, and again when the cached URL has expired. A request result that counts
     * as failed is passed straight back to the caller.
     */
    private suspend fun uploadSignedUrlFor(file: File): UploadResult {
        val transcriptId = file.getPrinoniaIdFromFile()
        val fileNumber = file.getChunkNumber()

        if (signedUrlMap.hasFileEntry(transcriptId, fileNumber)) {
            LogRecorder.log("FileUploadWorker: --- signed url in memory, won't request it --- fileNumber: $fileNumber", SessionState.CurrentSession(transcriptId))
        } else {
            LogRecorder.log("FileUploadWorker: --- no signed url in memory, requesting --- fileNumber: $fileNumber", SessionState.CurrentSession(transcriptId))
            val generateSignedUrls = generateSignedUrlsInBulk(transcriptId, fileNumber, 100)
            if (generateSignedUrls.isFailed())
                return generateSignedUrls
        }

        var url = signedUrlMap.getCachedUrl(transcriptId, fileNumber)

        // The expiry check also covers URLs stored by cachePresignedUrls or by an earlier batch,
        // which may have aged since then.
        if (url.isExpired()) {
            LogRecorder.log("FileUploadWorker: --- url has expired ---", SessionState.CurrentSession(transcriptId))
            val generateSignedUrls = generateSignedUrlsInBulk(transcriptId, fileNumber, 100)
            if (generateSignedUrls.isFailed())
                return generateSignedUrls
            url = signedUrlMap.getCachedUrl(transcriptId, fileNumber)
        }

        return UploadResult.Success(transcriptId, url.url)
    }

    // Files still being recorded and raw wav files are left out of the upload
    private fun isUploadable(): (File) -> Boolean = { !it.absolutePath.endsWith("wav") && !it.name.contains("_IN_PROGRESS") }

    /**
     * Sends one file to its URL through ApiClient and maps the outcome. Success carries no URL. A
     * recoverable error stays recoverable only while runAttempt.shouldRetry() allows it, and
     * otherwise becomes fatal. Any thrown exception is recoverable.
     */
    private suspend fun uploadFile(transcriptId: PrinoniaId, url: String, file: File): UploadResult = try {
        val signedUrlResponse = ApiClient.uploadChunk(transcriptId, url, file.path)

        when (signedUrlResponse) {
            is SignedUrlResponse.Success -> {
                LogRecorder.log("FileUploadWorker: --- uploadFile successful --- path: ${file.path}", SessionState.CurrentSession(signedUrlResponse.prinoniaId))
                UploadResult.Success(signedUrlResponse.prinoniaId, null)
            }
            is SignedUrlResponse.RecoverableError -> {
                LogRecorder.log("FileUploadWorker: --- uploadFile recoverable error --- path: ${file.path}", SessionState.CurrentSession(signedUrlResponse.prinoniaId))

                if (runAttempt.shouldRetry()) {
                    LogRecorder.log("FileUploadWorker: --- retrying uploadFile --- attempt: $runAttempt", SessionState.CurrentSession(signedUrlResponse.prinoniaId))
                    UploadResult.RecoverableError(signedUrlResponse.prinoniaId)
                } else {
                    val msg = "FileUploadWorker: --- uploadFile recoverable error failed --- status code: ${signedUrlResponse.status}, body: ${signedUrlResponse.message}, attempt: $runAttempt"
                    UploadResult.FatalError(signedUrlResponse.prinoniaId, msg)
                }
            }
            is SignedUrlResponse.FatalError -> {
                val msg = "FileUploadWorker: --- uploadFile failed with a fatal error --- status code: ${signedUrlResponse.status}, body: ${signedUrlResponse.message}, attempt: $runAttempt"
                LogRecorder.log(msg, SessionState.CurrentSession(signedUrlResponse.prinoniaId))
                UploadResult.FatalError(signedUrlResponse.prinoniaId, msg)
            }
        }
    } catch (exc: Exception) {
        LogRecorder.log("FileUploadWorker: --- uploadFile failed with a recoverable exception --- exception: $exc", SessionState.CurrentSession(transcriptId))
        UploadResult.RecoverableError(transcriptId)
    }

    /**
     * Handles every uploadable file in the directory, not only this session's, and stops at the
     * first failure; the last result decides the status. After a pass with no failure it lists the
     * directory again. If files remain, it calls itself and returns that call's status, so one run
     * can cover several rounds.
     */
    suspend fun upload(transcriptId: PrinoniaId): UploadStatus {
        LogRecorder.log("FileUploadWorker --- Starting ---", SessionState.CurrentSession(transcriptId))
        RecordingEvents.engineEvents.emit(LiveEngineEvent.FilesWillStartToUpload(transcriptId))

        val directory = RecordingFilePathUtil.getRecordingDirectory(context)
        val files = directory.listFiles()
        // Collects each session whose files were handled, starting with the requested one, so each
        // can be told when none of its files are left.
        val workingIds = mutableSetOf(transcriptId)
        // Starts as success, so an empty or unreadable directory goes straight to the pending-file
        // check.
        var lastUploadResult: UploadResult = UploadResult.Success(transcriptId, null)

        // Files compare by path name as strings, and the loop handles them in that order.
        files?.sort()

        if (files != null) {
            val uploadQueue = files
                .filter(isUploadable())
                .map {
                    // Every ready file is renamed before any upload starts. renameTo's result is
                    // not checked, so if a rename does not happen, the new path does not exist and
                    // the existence check below ends the run.
                    if (it.name.contains("_READY")) {
                        val readyFile = File(it.absolutePath.replace("_READY", ""))
                        it.renameTo(readyFile)
                        readyFile
                    } else it
                }

            for (file in uploadQueue) {
                // A file deleted or moved after the listing makes the queue stale. Returning
                // Uploading makes WorkManager retry and list the directory afresh.
                val fileMissing = !file.exists()
                LogRecorder.log("FileUploadWorker --- starting to process file --- fileName: ${file.name}, exists: ${file.exists()}", SessionState.CurrentSession(file.getPrinoniaIdFromFile()))
                if (fileMissing) {
                    LogRecorder.log("FileUploadWorker --- file no longer exists. Invalidating file upload list by retrying ---", SessionState.CurrentSession(file.getPrinoniaIdFromFile()))
                    RecordingEvents.engineEvents.emit(
                        LiveEngineEvent.Info(InfoTag.Engine, "file list error, live engine will try to recover in 10 seconds")
                    )
                    return UploadStatus.Uploading
                }

                val startTime = SystemClock.elapsedRealtime()
                val transcriptId = file.getPrinoniaIdFromFile()
                workingIds.add(transcriptId)

                // getting signed url
                val signedUrlResponse = uploadSignedUrlFor(file)
                // Stored so that a failed URL lookup, not only a failed upload, can decide the
                // final status.
                lastUploadResult = signedUrlResponse

                if (!signedUrlResponse.isFailed()) {
                    val gotSignedUrlTime = SystemClock.elapsedRealtime()
                    // Read right after gotSignedUrlTime, so the reported signed URL time spans
                    // everything from startTime through uploadSignedUrlFor.
                    val startUploadTime = SystemClock.elapsedRealtime()

                    //uploading file
                    lastUploadResult = uploadFile(transcriptId, (signedUrlResponse as UploadResult.Success).url!!, file)
                    val endUploadTime = SystemClock.elapsedRealtime()
                    // Stopping at the first failed upload leaves this file and all later ones on
                    // disk for the next attempt.
                    if (lastUploadResult.isFailed()) {
                        break
                    }
                    if (lastUploadResult.isSuccessful()) {
                        LogRecorder.log("FileUploadWorker --- file uploaded OK --- fileName: ${file.name}", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                        // The delete runs while this message's text is built, before log is
                        // called. Its result is only logged.
                        LogRecorder.log("FileUploadWorker --- delete file --- was successful: ${File(file.absolutePath).delete()}, path: ${file.absolutePath}", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                        val now = SystemClock.elapsedRealtime()
                        // lastChunkTime is shared across runs, so the first upload after the class
                        // loads measures from when the companion was initialised.
                        val previousChunkTime = lastChunkTime
                        lastChunkTime = SystemClock.elapsedRealtime()

                        // reporting event
                        val chunkNumber = file.name.substring(file.name.indexOf("chunk-") + 6, file.name.indexOf(".")).toInt()
                        val timings = "chunk $chunkNumber, " +
                                "upload took ${endUploadTime - startUploadTime}ms, " +
                                "signedUrl took ${gotSignedUrlTime - startTime}ms, " +
                                "time since last chunk ${now - previousChunkTime}ms"

                        RecordingEvents.engineEvents.emit(
                            LiveEngineEvent.Info(InfoTag.FileUpload, timings)
                        )
                        LogRecorder.log("FileUploadWorker --- timings --- $timings", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                    }
                } else {
                    break
                }
            }
        }

        // A fatal error becomes Idle, which fails the job with no retry. A recoverable error
        // becomes Uploading, which retries after backoff.
        val status = when (lastUploadResult) {
            is UploadResult.FatalError -> {
                RecordingEvents.engineEvents.emit(
                    LiveEngineEvent.Error(lastUploadResult.prinoniaId, PrinoniaError.API, lastUploadResult.errorMessage)
                )
                RecordingEvents.engineEvents.emit(
                    LiveEngineEvent.Info(InfoTag.Engine, "fatal error, live engine will not recover")
                )
                UploadStatus.Idle
            }
            is UploadResult.RecoverableError -> {
                LogRecorder.log("FileUploadWorker --- recoverable error, starting backoff retrial ---", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                RecordingEvents.engineEvents.emit(
                    LiveEngineEvent.Info(InfoTag.Engine, "error, live engine will try to recover in 10 seconds")
                )
                UploadStatus.Uploading
            }
            is UploadResult.Success -> {
                val pendingFiles = findPendingFiles()

                if (pendingFiles.isNotEmpty()) {
                    val fileNames = buildString {
                        append("\n")
                        pendingFiles.forEach { append("Pending file: " + it.name).append("\n") }
                    }
                    LogRecorder.log("FileUploadWorker --- filesPendingToBeUploaded --- files: $fileNames", SessionState.NoSession)
                }

                // notifying each transcript id being worked on when we no longer have any file pending for it
                workingIds.forEach { processedTranscriptId ->
                    if (isPrinoniaIdMissing(pendingFiles, processedTranscriptId)) {
                        // A session gets NoMoreFilesToUpload only when isPrinoniaIdMissing finds
                        // it among none of the pending files. A session with files left waits for
                        // a later round.
                        RecordingEvents.engineEvents.emit(LiveEngineEvent.NoMoreFilesToUpload(processedTranscriptId))
                    }
                }

                if (pendingFiles.isEmpty()) {
                    LogRecorder.log("FileUploadWorker --- current loop finished and there are no more files left to process ---", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                    UploadStatus.Completed
                } else {
                    LogRecorder.log("FileUploadWorker --- current loop finished but there are more files to process, looping ---", SessionState.CurrentSession(lastUploadResult.prinoniaId))
                    // The recursive call emits FilesWillStartToUpload again and runs a full new
                    // pass, and its status becomes this call's status.
                    upload(transcriptId)
                }
            }
        }

        // Reached by every path except the early return for a missing file. With recursion, each
        // level logs its own end.
        LogRecorder.log("FileUploadWorker --- Ends ---", SessionState.CurrentSession(lastUploadResult.prinoniaId))
        return status
    }

    companion object {
        // Shared across workers to report the time between consecutive chunk uploads
        private var lastChunkTime: Long = SystemClock.elapsedRealtime()
    }
}
