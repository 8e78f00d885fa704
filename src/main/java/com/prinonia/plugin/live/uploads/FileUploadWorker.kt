package com.prinonia.plugin.live.uploads

import identifiers.TrintId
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
import chunks.ChunkCount
import app.uploads.chunk.SignedUrl
import chunks.toEpochSeconds
import com.prinonia.plugin.live.EngineMode
import com.prinonia.plugin.live.EngineMode.EngineLocation
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.PresignedUrl
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Uploads recorded chunks through presigned URLs for the session named in its input.
 */
internal class FileUploadWorker(
    private val context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    companion object {
        /**
         * Keyed by session, then by fileNo. The cache lives only in process memory and is shared
         * by every upload run.
         */
        val presignedUrlCache = mutableMapOf<TrintId, MutableMap<String, SignedUrl?>>()
        fun cachePresignedUrls(presignedUrls: List<PresignedUrl>, prinoniaId: TrintId) {
            LogRecorder.log(
                "FileUploadWorker: --- start live engine with some presigned URLs --- numberToStartWith: ${presignedUrls.size}",
                SessionState.CurrentSession(prinoniaId)
            )
            val cachedPresignedUrls = mutableMapOf<String, SignedUrl?>()

            // If a fileNo appears twice, the later entry wins. For example, at epoch second 1000
            // with expiresIn 300, expiresAt is 1300.
            presignedUrls.map {
                cachedPresignedUrls[it.fileNo] = SignedUrl(
                    signedUrl = it.presignedUrl,
                    expiresAt = Date().toEpochSeconds() + it.expiresIn
                )
            }

            // This replaces the session's whole map, so URLs cached earlier for that session are
            // dropped.
            presignedUrlCache[prinoniaId] = cachedPresignedUrls
        }

        fun clearPresignedUrls() {
            LogRecorder.log("FileUploadWorker: --- clearing signed urls ---", SessionState.NoSession)
            // This clears the URLs for every session, not only the current one.
            presignedUrlCache.clear()
        }

        fun scheduleUpload(
            context: Context,
            accessToken: String,
            liveEngineEndpoint: String,
            currentSessionPrinoniaId: TrintId,
        ) {

            // Tagged "fileUploader" and added with a plain enqueue.
            val uploadWorker = OneTimeWorkRequestBuilder<FileUploadWorker>()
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

            WorkManager.getInstance(context).enqueue(uploadWorker)
        }

        fun ensureUploadScheduled(
            context: Context,
            accessToken: String,
            liveEngineEndpoint: String,
            currentSessionPrinoniaId: TrintId,
        ) {
            // get() blocks the calling thread until WorkManager returns the list. Only RUNNING or
            // ENQUEUED work counts as in progress.
            val workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fileUploader").get()
            val workInProgress: WorkInfo? = workInfos.firstOrNull { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            if (workInProgress == null) {
                LogRecorder.log("FileUploadWorker: --- no work in progress, schedule one ---", SessionState.CurrentSession(currentSessionPrinoniaId))
                scheduleUpload(context, accessToken, liveEngineEndpoint, currentSessionPrinoniaId)
            } else {
                LogRecorder.log("FileUploadWorker: --- work in progress, no need to schedule a new job ---", SessionState.CurrentSession(currentSessionPrinoniaId))
            }
        }

        fun stopUploads(context: Context) {
            LogRecorder.log("FileUploadWorker: --- stopping ---", SessionState.NoSession)
            // Cancels work filed under the unique name "fileUploader".
            WorkManager.getInstance(context).cancelUniqueWork("fileUploader")
        }
    }

    override suspend fun doWork(): Result {
        // A missing value throws IllegalStateException with the given message.
        val prinoniaId = checkNotNull(inputData.getString("CURRENT_SESSION_PRINONIA_ID")) { "Started FileUploadWorker without a prinoniaId" }.let(::TrintId)
        val liveEngineEndpoint = checkNotNull(inputData.getString("LIVE_ENGINE")) { "Started FileUploadWorker without a live engine endpoint" }
        val accessToken = checkNotNull(inputData.getString("ACCESS_TOKEN")) { "Started FileUploadWorker without an access token" }

        when (EngineMode.instance().locationFor(prinoniaId)) {
            EngineLocation.Local -> {
                LogRecorder.log("FileUploadWorker --- Starting ---", SessionState.CurrentSession(prinoniaId))
                val accessor = RecordingEvents.accessor
                // Both events are published back to back, so listeners see a full upload cycle
                // with no files.
                accessor.startedEvent.publish(LiveEngineEvent.FilesWillStartToUpload(prinoniaId))
                accessor.startedEvent.publish(LiveEngineEvent.NoMoreFilesToUpload(prinoniaId))
                return Result.success()
            }

            EngineLocation.Live -> {
                // The shared cache is passed in, and runAttemptCount is the retry number, starting
                // at 0.
                val result = PresignedUploader(context, accessToken, liveEngineEndpoint, presignedUrlCache, ChunkCount(runAttemptCount)).upload(prinoniaId)

                // Idle ends the work without retrying. Uploading retries after the linear backoff.
                return when (result) {
                    UploadStatus.Idle -> Result.failure()
                    UploadStatus.Uploading -> Result.retry()
                    UploadStatus.Completed -> Result.success()
                }
            }
        }
    }
}
