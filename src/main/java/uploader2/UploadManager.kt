/*
 * Drives uploads through WorkManager while keeping a file-backed UploadMonitor in step. upload
 * skips fileIds the monitor already holds, builds a request carrying the parameters as input data,
 * then records the upload, posts a waiting notification and enqueues the request. cancelAllUploads
 * cancels requests by their shared tag and then clears the monitor, while purgeFiles removes
 * chosen ids from it. Each entry point gets the monitor from UploadMonitor.getInstance with the
 * path, refresh rate and caller's scope, and much of the work runs in coroutines launched in that
 * scope, so the methods return before it finishes.
 */
package uploader2

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.upload.R
import monitor.UploadMonitor
import app.upload.notification.NotificationChannels
import app.upload.notification.NotificationPoster
import app.upload.notification.UploadNotifications
import com.prinonia.simple_uploader.workmanager.UploaderWork
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Added as a tag to each request in buildWorkRequest, so cancelAllUploads can reach every queued
 * upload at once; the unique work names in enqueueUpload are separate strings.
 */
private const val UPLOADER_WORK_NAME = "simple-uploader"

/**
 * Schedules uploads with WorkManager and keeps the upload monitor file in sync.
 */
class UploadManager {

    fun cancelAllUploads(context: Context, scope: CoroutineScope, cancelAllUploadsParams: CancelAllUploadsParams) {
        val monitor = UploadMonitor.getInstance(
            File(cancelAllUploadsParams.monitorFilePath),
            cancelAllUploadsParams.refreshRateInSeconds,
            scope,
        )
        // The monitor stays paused while the work is cancelled and until the launched coroutine
        // resumes it.
        monitor.pause()

        try {
            WorkManager.getInstance(context).cancelAllWorkByTag(UPLOADER_WORK_NAME)
        } catch (e: CancellationException) {
            Log.d("SimpleUploader :: ", "Task has been cancelled")
        }

        // Clearing runs in the scope, so this method returns before the monitor is empty; the
        // monitor resumes first, or a paused tick would drop the emptied list.
        scope.launch { monitor.resume(); monitor.clearUploads() }
    }

    /**
     * Nothing is paused or cancelled here; the ids are only dropped from the monitor, inside a
     * coroutine, after this method has returned.
     */
    fun purgeFiles(scope: CoroutineScope, purgeFilesParams: PurgeFilesParams) {
        scope.launch {
            val monitor = UploadMonitor.getInstance(
                File(purgeFilesParams.monitorFilePath),
                purgeFilesParams.refreshRateInSeconds,
                scope,
            )
            monitor.resume()
            monitor.removeUploads(purgeFilesParams.fileIds)
        }
    }

    fun upload(context: Context, scope: CoroutineScope, uploadParams: UploadParams) {
        // Created before launching, so the channels exist when enqueueUpload posts the waiting
        // notification.
        createNotificationChannels(context)

        scope.launch {
            val monitor = UploadMonitor.getInstance(
                File(uploadParams.monitorFilePath),
                uploadParams.refreshRateInSeconds,
                scope,
            )
            monitor.resume()

            // A fileId already in the monitor ends the coroutine before any request is built, so a
            // repeated upload call for the same file is ignored.
            val existing = monitor.containsUpload(uploadParams.fileId)
            if (existing) {
                Log.d("SimpleUploader :: ", "fileId " + uploadParams.fileId + " is already queued, aborting")
                return@launch
            }

            val workRequest = buildWorkRequest(
                uploadParams.uploadUrl,
                uploadParams.accessToken,
                uploadParams.allowCellularAccess,
                uploadParams.monitorFilePath,
                uploadParams.relativeFilePath,
                uploadParams.fileId,
                uploadParams.refreshRateInSeconds,
            ).build()

            enqueueUpload(
                monitor,
                uploadParams.fileId,
                File(uploadParams.relativeFilePath).nameWithoutExtension,
                uploadParams.relativeFilePath,
                uploadParams.parallelUploads,
                workRequest,
                context,
            )
        }
    }

    /**
     * Creates the upload and status notification channels.
     */
    fun createNotificationChannels(context: Context) {
        val uploadChannelName: String = context.getString(R.string.notification_channel_upload_name)
        val uploadChannelDesc: String = context.getString(R.string.notification_channel_upload_description)

        NotificationChannels.createUploadChannel(context, uploadChannelName, uploadChannelDesc)
        NotificationChannels.createStatusChannel(context, uploadChannelName, uploadChannelDesc)
    }

    /**
     * Builds the [UploaderWork] request carrying the upload parameters as input data.
     */
    private fun buildWorkRequest(
        uploadUrl: String,
        accessToken: String,
        allowCellularAccess: Boolean,
        monitorFilePath: String,
        relativeFilePath: String,
        fileId: String,
        refreshRateInSeconds: Int,
    ): OneTimeWorkRequest.Builder {
        val workRequestBuilder = OneTimeWorkRequest.Builder(UploaderWork::class.java)
        // The values land in the request's input Data under these string keys;
        // refreshRateInSeconds is stored as an Int, the rest as Strings.
        val data = workDataOf(
            "monitorFilePath" to monitorFilePath,
            "relativeFilePath" to relativeFilePath,
            "fileId" to fileId,
            "uploadUrl" to uploadUrl,
            "accessToken" to accessToken,
            "refreshRateInSeconds" to refreshRateInSeconds,
        )

        // The network type set last is the one the constraints keep, so the requirement comes from
        // allowCellularAccess through toNetworkType.
        val request = workRequestBuilder
            .setInputData(data)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiredNetworkType(allowCellularAccess.toNetworkType())
                    .build(),
            )
        request.addTag(UPLOADER_WORK_NAME)
        return request
    }

    /**
     * Records the upload in the monitor, posts the notification and enqueues the work.
     */
    private suspend fun enqueueUpload(
        monitor: UploadMonitor,
        fileId: String,
        fileName: String,
        relativeFilePath: String,
        parallelUploads: Boolean,
        workRequest: OneTimeWorkRequest,
        context: Context,
    ) {
        // Recording the upload first means a later upload call for this fileId sees it in
        // containsUpload and stops.
        monitor.addUpload(fileId, fileName, File(relativeFilePath))

        val notificationPoster = NotificationPoster(context)
        val uploadNotifications = UploadNotifications(context, fileName)
        val title = context.getString(R.string.upload_channel_id)
        // The tag is the progress tag plus the fileId, so each file gets its own notification
        // slot.
        notificationPoster.postNotification(
            uploadNotifications.buildWaitingNotification(title),
            context.getString(R.string.notification_tag_file_upload_progress) + fileId,
        )

        Log.d("SimpleUploader :: ", "enqueue new work with fileId: $fileId, parallel = $parallelUploads")

        // With parallelUploads each file gets its own unique name, e.g. fileId "a1" ends the name
        // in "-a1", so files run side by side. Without it every upload shares one name, and
        // APPEND_OR_REPLACE appends the new request to the pending chain so uploads run one after
        // another, or starts a fresh chain if the existing one failed or was cancelled.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                if (parallelUploads) {
                    "com.prinonia.simple-uploader.uploadTaskName-$fileId"
                } else {
                    "com.prinonia.simple-uploader.uploadTaskName"
                },
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest,
            )
    }
}
