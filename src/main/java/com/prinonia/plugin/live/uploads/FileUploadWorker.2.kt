package com.prinonia.plugin.live.uploads

import android.content.Context
import android.os.SystemClock
import audio.ErrorSource
import audio.ErrorType
import chunk.RunAttempt
import app.uploads.chunk.SignedUrl
import chunk.getCachedUrl
import chunk.getChunkNumber
import chunk.getTranscriptId
import chunk.hasFileEntry
import chunk.isExpired
import chunk.isInProgress
import chunk.isNotInProgress
import chunk.isServerError
import chunk.missingTranscriptId
import chunk.toEpochSeconds
import com.prinonia.plugin.live.ApiClient
import com.prinonia.plugin.live.LiveEngineEvent
import com.prinonia.plugin.live.RecordingEvents
import com.prinonia.plugin.live.RecordingFilePathUtil
import com.prinonia.plugin.live.SignedUrlResponse
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import model.TranscriptId
import java.io.File
import java.util.Date

/**
 * Uploads recorded chunk files for one or more transcripts, fetching presigned URLs in batches and
 * caching them per transcript in the shared signedUrlMap.
 */
class FileUploadWorker(
    private val context: Context,
    private val accessToken: String,
    private val liveEngineEndpoint: String,
    private val signedUrlMap: MutableMap<TranscriptId, MutableMap<String, SignedUrl>>,
    private val runAttempt: RunAttempt
) {
    private fun mapSignedUrls(
        transcriptId: TranscriptId,
        list: List<SignedUrlData>
    ): MutableMap<String, SignedUrl> {
        // Keys are file numbers, matching the lookup by chunk number in uploadSignedUrlFor.
        val map = mutableMapOf<String, SignedUrl>()

        list.map {
            LogRecorder.log("FileUploadWorker: --- assigning a signed url to file --- fileNo: ${it.fileNo}", SessionState.CurrentSession(transcriptId))
            // Expiry is stored as absolute epoch seconds, for example now 1000 with expiresIn 3600
            // gives 4600.
            map.put(it.fileNo, SignedUrl(it.presignedUrl, Date().toEpochSeconds() + it.expiresIn))
        }

        return map
    }

    private fun findPendingFiles(): List<File> {
        // A null listing, such as for a missing directory, counts as no pending files.
        return RecordingFilePathUtil.recordingDirectory(context).listFiles()?.filter(isUploadable()) ?: listOf()
    }

    private suspend fun generateSignedUrlsInBulk(transcriptId: TranscriptId, fileNo: String, batchAhead: Int): UploadResult {
        return try {
            val response = ApiClient.requestPresignedUrl(
                liveEngineEndpoint,
                accessToken,
                SignedUrlRequestBody(
                    transcriptId.id,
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

                // The new batch replaces every cached URL for this transcript, so entries from an
                // earlier batch that are absent from this response are dropped.
                val mappedSignedUrls = mapSignedUrls(transcriptId, signedUrls.data).also { i -> signedUrlMap[transcriptId] = i }
                LogRecorder.log("FileUploadWorker: --- generateSignedUrlsInBulk successful --- numberOfPresignedUrls: ${signedUrlMap[transcriptId]!!.size}", SessionState.CurrentSession(transcriptId))

                UploadResult.Success(transcriptId)
            } else if (response.status.isServerError() && runAttempt.hasAttemptsLeft()) {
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
     * Returns Success carrying the URL for this file, or the error from a failed URL request.
     */
    private suspend fun uploadSignedUrlFor(file: File): UploadResult {
        val transcriptId = file.getTranscriptId()
        val fileNumber = file.getChunkNumber()

        if (signedUrlMap.hasFileEntry(transcriptId, fileNumber)) {
            LogRecorder.log("FileUploadWorker: --- signed url in memory, won't request it --- fileNumber: $fileNumber", SessionState.CurrentSession(transcriptId))
        } else {
            LogRecorder.log("FileUploadWorker: --- no signed url in memory, requesting --- fileNumber: $fileNumber", SessionState.CurrentSession(transcriptId))
            // One request fetches URLs for up to 100 chunks starting at this file number, so later
            // chunks usually find their URL already cached.
            val generateSignedUrls = generateSignedUrlsInBulk(transcriptId, fileNumber, 100)
            // A failed request is handed straight back so the caller stops the loop and keeps this
            // result as the run's outcome.
            if (generateSignedUrls.isInProgress())
                return generateSignedUrls
        }

        val url = signedUrlMap.getCachedUrl(transcriptId, fileNumber)

        // An expired entry triggers a fresh batch request starting at this file number.
        if (url.isExpired()) {
            LogRecorder.log("FileUploadWorker: --- url has expired ---", SessionState.CurrentSession(transcriptId))
            val generateSignedUrls = generateSignedUrlsInBulk(transcriptId, fileNumber, 100)
            if (generateSignedUrls.isInProgress())
                return generateSignedUrls
        }

        return UploadResult.Success(transcriptId, url.url)
    }

    // Files still being recorded and raw wav files are left out of the upload
    private fun isUploadable(): (File) -> Boolean = { !it.absolutePath.endsWith("wav") && !it.name.contains("_IN_PROGRESS") }

    /**
     * Upload errors are retried only while the run attempt allows it, and thrown exceptions always
     * count as recoverable.
     */
    private suspend fun uploadFile(transcriptId: TranscriptId, url: String, file: File): UploadResult = try {
        val signedUrlResponse = ApiClient.uploadChunk(transcriptId, url, file.path)

        when (signedUrlResponse) {
            is SignedUrlResponse.Success -> {
                LogRecorder.log("FileUploadWorker: --- uploadFile successful --- path: ${file.path}", SessionState.CurrentSession(signedUrlResponse.transcriptId))
                UploadResult.Success(signedUrlResponse.transcriptId, null)
            }
            is SignedUrlResponse.RecoverableError -> {
                LogRecorder.log("FileUploadWorker: --- uploadFile recoverable error --- path: ${file.path}", SessionState.CurrentSession(signedUrlResponse.transcriptId))

                if (runAttempt.hasAttemptsLeft()) {
                    LogRecorder.log("FileUploadWorker: --- retrying uploadFile --- attempt: $runAttempt", SessionState.CurrentSession(signedUrlResponse.transcriptId))
                    UploadResult.RecoverableError(signedUrlResponse.transcriptId)
                } else {
                    val msg = "FileUploadWorker: --- uploadFile recoverable error failed --- status code: ${signedUrlResponse.status}, body: ${signedUrlResponse.message}, attempt: $runAttempt"
                    UploadResult.FatalError(signedUrlResponse.transcriptId, msg)
                }
            }
            is SignedUrlResponse.FatalError -> {
                val msg = "FileUploadWorker: --- uploadFile failed with a fatal error --- status code: ${signedUrlResponse.status}, body: ${signedUrlResponse.message}, attempt: $runAttempt"
                LogRecorder.log(msg, SessionState.CurrentSession(signedUrlResponse.transcriptId))
                UploadResult.FatalError(signedUrlResponse.transcriptId, msg)
            }
        }
    } catch (exc: Exception) {
        LogRecorder.log("FileUploadWorker: --- uploadFile failed with a recoverable exception --- exception: $exc", SessionState.CurrentSession(transcriptId))
        UploadResult.RecoverableError(transcriptId)
    }

    /**
     * Returns Completed when nothing is left to upload, Uploading when a retry is due, and Idle
     * after a fatal error.
     */
    suspend fun doWork(transcriptId: TranscriptId): UploadStatus {
        LogRecorder.log("FileUploadWorker --- Starting ---", SessionState.CurrentSession(transcriptId))
        RecordingEvents.startedEvent.publish(LiveEngineEvent.FilesWillStartToUpload(transcriptId))

        val directory = RecordingFilePathUtil.recordingDirectory(context)
        val files = directory.listFiles()
        val workingIds = mutableSetOf(transcriptId)
        // Starting from Success means an empty or unreadable directory goes straight to the
        // pending-file check.
        var lastUploadResult: UploadResult = UploadResult.Success(transcriptId, null)

        // Sorting by path makes chunks upload in name order within each pass, and the same listing
        // then feeds the queue below.
        files?.sort()

        if (files != null) {
            val uploadQueue = files
                .filter(isUploadable())
                .map {
                    if (it.name.contains("_READY")) {
                        // If the rename fails, the new path does not exist and the missing-file
                        // check below ends this run.
                        val readyFile = File(it.absolutePath.replace("_READY", ""))
                        it.renameTo(readyFile)
                        readyFile
                    } else it
                }

            for (file in uploadQueue) {
                val fileMissing = !file.exists()
                LogRecorder.log("FileUploadWorker --- starting to process file --- fileName: ${file.name}, exists: ${file.exists()}", SessionState.CurrentSession(file.getTranscriptId()))
                // A vanished file means the listing is stale, so the run returns Uploading without
                // notifying any transcript, and a later run lists the directory again.
                if (fileMissing) {
                    LogRecorder.log("FileUploadWorker --- file no longer exists. Invalidating file upload list by retrying ---", SessionState.CurrentSession(file.getTranscriptId()))
                    RecordingEvents.startedEvent.publish(
                        LiveEngineEvent.InfoEvent(ErrorSource.Engine, "file list error, live engine will try to recover in 10 seconds")
                    )
                    return UploadStatus.Uploading
                }

                val startTime = SystemClock.elapsedRealtime()
                val transcriptId = file.getTranscriptId()
                // Each transcript seen in this run is collected so completion can be announced for
                // every one of them.
                workingIds.add(transcriptId)

                // getting signed url
                val signedUrlResponse = uploadSignedUrlFor(file)
                lastUploadResult = signedUrlResponse

                if (!signedUrlResponse.isInProgress()) {
                    val gotSignedUrlTime = SystemClock.elapsedRealtime()
                    val startUploadTime = SystemClock.elapsedRealtime()

                    //uploading file
                    lastUploadResult = uploadFile(transcriptId, (signedUrlResponse as UploadResult.Success).value!!, file)
                    val endUploadTime = SystemClock.elapsedRealtime()
                    // On an upload error the loop stops and the error stays in lastUploadResult,
                    // which decides the returned status.
                    if (lastUploadResult.isInProgress()) {
                        break
                    }
                    if (lastUploadResult.isNotInProgress()) {
                        LogRecorder.log("FileUploadWorker --- file uploaded OK --- fileName: ${file.name}", SessionState.CurrentSession(lastUploadResult.transcriptId))
                        // Deleting after a successful upload keeps the file out of later listings.
                        LogRecorder.log("FileUploadWorker --- delete file --- was successful: ${File(file.absolutePath).delete()}, path: ${file.absolutePath}", SessionState.CurrentSession(lastUploadResult.transcriptId))
                        val now = SystemClock.elapsedRealtime()
                        val previousChunkTime = lastChunkTime
                        lastChunkTime = SystemClock.elapsedRealtime()

                        // reporting event
                        val chunkNumber = file.name.substring(file.name.indexOf("chunk-") + 6, file.name.indexOf(".")).toInt()
                        val timings = "chunk $chunkNumber, " +
                                "upload took ${endUploadTime - startUploadTime}ms, " +
                                "signedUrl took ${gotSignedUrlTime - startTime}ms, " +
                                "time since last chunk ${now - previousChunkTime}ms"

                        RecordingEvents.startedEvent.publish(
                            LiveEngineEvent.InfoEvent(ErrorSource.FileUpload, timings)
                        )
                        LogRecorder.log("FileUploadWorker --- timings --- $timings", SessionState.CurrentSession(lastUploadResult.transcriptId))
                    }
                } else {
                    break
                }
            }
        }

        // Only the last result decides the status, so an error ends the run even after earlier
        // files succeeded.
        val status = when (lastUploadResult) {
            is UploadResult.FatalError -> {
                RecordingEvents.startedEvent.publish(
                    LiveEngineEvent.ErrorEvent(lastUploadResult.transcriptId, ErrorType.API, lastUploadResult.errorMessage)
                )
                RecordingEvents.startedEvent.publish(
                    LiveEngineEvent.InfoEvent(ErrorSource.Engine, "fatal error, live engine will not recover")
                )
                UploadStatus.Idle
            }
            is UploadResult.RecoverableError -> {
                LogRecorder.log("FileUploadWorker --- recoverable error, starting backoff retrial ---", SessionState.CurrentSession(lastUploadResult.transcriptId))
                RecordingEvents.startedEvent.publish(
                    LiveEngineEvent.InfoEvent(ErrorSource.Engine, "error, live engine will try to recover in 10 seconds")
                )
                UploadStatus.Uploading
            }
            is UploadResult.Success -> {
                // The directory is listed again because new chunks may have been written while
                // this pass uploaded.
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
                    if (pendingFiles.missingTranscriptId(processedTranscriptId)) {
                        RecordingEvents.startedEvent.publish(LiveEngineEvent.NoMoreFilesToUpload(processedTranscriptId))
                    }
                }

                if (pendingFiles.isEmpty()) {
                    LogRecorder.log("FileUploadWorker --- current loop finished and there are no more files left to process ---", SessionState.CurrentSession(lastUploadResult.transcriptId))
                    UploadStatus.Completed
                } else {
                    LogRecorder.log("FileUploadWorker --- current loop finished but there are more files to process, looping ---", SessionState.CurrentSession(lastUploadResult.transcriptId))
                    // Another full pass runs with the original id, and its status becomes the
                    // result of this call.
                    doWork(transcriptId)
                }
            }
        }

        LogRecorder.log("FileUploadWorker --- Ends ---", SessionState.CurrentSession(lastUploadResult.transcriptId))
        return status
    }

    companion object {
        // Shared across workers to report the time between consecutive chunk uploads
        private var lastChunkTime: Long = SystemClock.elapsedRealtime()
    }
}
