/*
 * Uploads one file as a multipart POST from a WorkManager coroutine worker, reporting progress and
 * outcome through notifications and an upload monitor. doWork builds the file path from a root
 * directory plus the relative path in the input data, then hands the file to uploadFile.
 * uploadFile marks the upload STARTED, calls performUpload with a progress callback, and maps the
 * returned Response to a notification, a monitor status and a WorkManager Result. performUpload
 * turns HTTP statuses and exceptions into Success, RecoverableError or FatalError. Only a
 * recoverable error with retries left yields Result.retry().
 */
package com.prinonia.simple_uploader.workmanager

import app.upload.notification.UploadNotifications
import app.upload.notification.NotificationPoster
import background.BackgroundServicePlugin
import monitor.UploadMonitor
import uploader.Strings
import uploader2.UploadStatus
import uploader2.httpClientPlugin
import uploader2.isRetryableResponse
import uploader2.jsonConfig
import uploader2.shouldRetry
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.URLParserException
import io.ktor.http.isSuccess
import io.ktor.utils.io.core.Input
import io.ktor.utils.io.streams.asInput
import java.io.File
import java.net.SocketException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class UploaderWork(val appContext: Context, val workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private val dispatcher = GlobalScope
    private val statusNotifier = NotificationPoster(appContext)
    /**
     * These fields are read from the input data while the worker is built, so a missing
     * monitorFilePath, fileId or relativeFilePath makes the !! throw at construction, before
     * doWork runs.
     */
    private val monitorFile = workerParams.inputData.getString("monitorFilePath")!!.let { filePath ->
        File(filePath)
    }
    /**
     * Falls back to 1 when the key is absent.
     */
    private val refreshRateInSeconds = workerParams.inputData.getInt("refreshRateInSeconds", 1)
    private val fileId = workerParams.inputData.getString("fileId")!!
    private val relativeFilePath = workerParams.inputData.getString("relativeFilePath")!!
    private val fileName = File(relativeFilePath).name
    private val notifier = UploadNotifications(appContext, fileName)
    /**
     * Both tags end in fileId, so each file gets its own result and progress notifications;
     * createForegroundInfo also derives the foreground notification id from foregroundTag.
     */
    private val resultTag = appContext.getString(Strings.resultNotificationTag) + fileId
    private val foregroundTag = appContext.getString(Strings.progressNotificationTag) + fileId
    init {
        Log.d(
            "SimpleUploader :: ", "UploaderWork is created now"
        )
    }
    private suspend fun uploadFile(
        file: File
    ): Result {
        val resultChannelId = appContext.getString(Strings.statusChannelId)
        val progressChannelId = appContext.getString(Strings.uploadChannelId)
        val uploadUrl = workerParams.inputData.getString("uploadUrl")!!
        val accessToken = workerParams.inputData.getString("accessToken")!!

        val uploadMonitor = UploadMonitor.getInstance(
            monitorFile = monitorFile,
            intervalSeconds = refreshRateInSeconds,
            scope = dispatcher
        )

        uploadMonitor.updateUploadStatus(monitorFile, fileId, UploadStatus.STARTED)
        // The callback fires only when the whole percent changes, so the progress notification and
        // the PROGRESS status are updated at most once per percent step.
        var response = performUpload(uploadUrl, accessToken, file) { progress ->
            statusNotifier.postNotification(notifier.buildProgressNotification(progress,progressChannelId),foregroundTag)
            uploadMonitor.updateUploadStatus(monitorFile, fileId, UploadStatus.PROGRESS, progress)
        }

        // runAttemptCount is WorkManager's count of earlier attempts for this work; shouldRetry
        // decides from it whether another attempt is allowed.
        if (response is Response.ErrorResponse.RecoverableError && !runAttemptCount.shouldRetry()) {
            // if it's recoverable but no retries are left, then turn into a fatal error.
            response =
                Response.ErrorResponse.FatalError("Job has already retried 3 times, aborting")
        }
        // The progress notification is removed before the outcome is posted under the separate
        // resultTag.
        statusNotifier.cancelNotification(foregroundTag)
        val doWorkResult = when (val r = response) {

            is Response.ErrorResponse.RecoverableError -> {
                statusNotifier.postNotification(notifier.buildWaitingNotification(resultChannelId),resultTag)
                uploadMonitor.updateUploadStatus(monitorFile, fileId, UploadStatus.ENQUEUED)
                // ENQUEUED matches WorkManager scheduling another attempt after Result.retry().
                Result.retry()
            }

            is Response.Success -> {
                statusNotifier.postNotification(notifier.buildSuccessNotification(resultChannelId),resultTag)
                uploadMonitor.updateUploadStatus(
                    monitorFile, fileId, UploadStatus.COMPLETE, prinoniaId = r.prinoniaId
                )
                Result.success()
            }

            is Response.ErrorResponse.FatalError -> {
                statusNotifier.postNotification(notifier.buildFailureNotification(resultChannelId),resultTag)
                uploadMonitor.updateUploadStatus(
                    monitorFile, fileId, UploadStatus.ERROR, message = r.errorMessage
                )
                // Fatal errors also return success, so WorkManager does not run the work again;
                // the failure is recorded only in the notification and the ERROR status.
                Result.success()
            }
        }

        Log.d("SimpleUploader :: ", "doWork for fileId $fileId is done now")

        return doWorkResult
    }

    /**
     * Only Success is ever decoded from JSON. The error classes are built directly from statuses
     * and exceptions.
     */
    @Serializable
    sealed class Response {
        @kotlinx.serialization.Serializable
        data class Success(val prinoniaId: String) : Response()
        sealed class ErrorResponse : Response() {
            data class RecoverableError(val errorMessage: String) :
                ErrorResponse()

            data class FatalError(val errorMessage: String) : ErrorResponse()
        }
    }

    private suspend fun performUpload(
        uploadUrl: String,
        accessToken: String,
        fileToUpload: File,
        onUploadProgress: suspend (Int) -> Unit
    ): Response {
        try {
            Log.d("SimpleUploader :: ", "start upload $fileToUpload")
            val fileSize = fileToUpload.length()
            val client = httpClientPlugin

            val fileFormData = formData {
                buildFormData(fileToUpload, this)
            }
            val response = client.post {
                setBody(
                    MultiPartFormDataContent(fileFormData)
                )
                url(uploadUrl)
                header(HttpHeaders.Accept, "*/*")
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                header(HttpHeaders.UserAgent, "android app")

                // Starting at -1 means the first callback is always reported, even at 0 percent.
                var lastPercentProgress: Int = -1

                onUpload { bytesSentTotal, _ ->
                    val currentPercentProgress = (bytesSentTotal.toFloat() / fileSize * 100).toInt()
                    if (lastPercentProgress != currentPercentProgress) {
                        lastPercentProgress = currentPercentProgress
                        onUploadProgress(currentPercentProgress)
                    }

                }
            }
            // For a non-success status, isRetryableResponse picks the error class, and the status
            // description becomes the message.
            if (!response.status.isSuccess()) {
                return if (response.status.isRetryableResponse()) {
                    Response.ErrorResponse.RecoverableError(response.status.description)
                } else {
                    Response.ErrorResponse.FatalError(response.status.description)
                }
            }
            // A success body is trimmed and must decode as a Success with prinoniaId. If it does
            // not, the SerializationException branch below turns it into a FatalError.
            return jsonConfig.decodeFromString<Response.Success>(response.bodyAsText().trim())

        } catch (e: HttpRequestTimeoutException) {
            // Timeouts, unknown hosts and socket failures count as transient and can lead to a
            // retry. URL, decoding and all other exceptions are fatal.
            return Response.ErrorResponse.RecoverableError(e.message!!)

        } catch (e: UnknownHostException) {
            return Response.ErrorResponse.RecoverableError(e.message ?: "unknown UnknownHostException")
        } catch (e: SocketException) {
            return Response.ErrorResponse.RecoverableError(e.message ?: "unknown SocketException")
        } catch (e: URLParserException) {
            return Response.ErrorResponse.FatalError(e.message ?: "unknown URLParserException")
        } catch (e: SerializationException) {
            return Response.ErrorResponse.FatalError(e.message ?: "unknown SerializationException")
        } catch (e: CancellationException) {
            // WorkManager stopped the worker; it decides whether the upload runs again.
            throw e
        } catch (e: Exception) {
            // This catch-all must stay after the CancellationException branch. Otherwise a stopped
            // worker would be reported as a fatal upload error instead of being cancelled.
            return Response.ErrorResponse.FatalError("Unexpected upload error with: ${e.message}")
        }
    }

    private fun buildFormData(
        fileToUpload: File,
        formData: FormBuilder
    ) {
        // The provider opens a new stream on the file each time its block is called, instead of
        // holding one open stream.
        val fileInputProvider = InputProvider {
            openFileSource(fileToUpload)
        }
        val fileHeaders = HeadersBuilder().apply {
            // The part's Content-Disposition carries fileName, the last path segment of
            // relativeFilePath.
            append(HttpHeaders.ContentDisposition, "filename=$fileName")
        }
        // This adds a separate form field named Content-Length holding the file size. It is not a
        // header of the file part.
        formData.append(
            HttpHeaders.ContentLength, fileToUpload.length()
        )
        formData.append(
            "file", fileInputProvider, fileHeaders.build()
        )
    }

    private fun openFileSource(file: File): Input {
        val fileInputStream = file.inputStream()
        return fileInputStream.asInput()
    }


    /**
     * plus is plain string concatenation, so the root path and relativeFilePath must supply the
     * separator between them themselves. first() takes only the first value the flow emits.
     */
    override suspend fun doWork(): Result {
        Log.d("SimpleUploader :: ", "doWork for fileId $fileId")
        val backgroundService = BackgroundServicePlugin.getInstance()
        var directory = backgroundService.requestRootFilePath(appContext).first()
        directory = directory.plus(relativeFilePath)
        val file = File(directory)
        return uploadFile(file)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo(appContext)
    }

    /**
     * The foreground notification id is foregroundTag.hashCode(), so it is the same for every run
     * of the same fileId.
     */
    fun createForegroundInfo(context: Context): ForegroundInfo {
        val title = context.getString(Strings.uploadChannelId)
        val notification = notifier.buildWaitingNotification(title)
        return ForegroundInfo(foregroundTag.hashCode(), notification)
    }


}
