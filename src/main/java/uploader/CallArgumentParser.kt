package uploader

import io.flutter.plugin.common.MethodCall
import uploader2.CancelAllUploadsParams
import uploader2.PurgeFilesParams
import uploader2.UploadParams

/**
 * A missing or null key fails its !! with NullPointerException, and a value of the wrong type
 * fails the cast.
 */
fun MethodCall.toMonitorConfig(): CancelAllUploadsParams =
    CancelAllUploadsParams(
        monitorFilePath = argument<String>("monitorFileUrl")!!,
        refreshRateInSeconds = argument<Number>("refreshRateInSeconds")!!.toInt(),
    )

/**
 * fileIds "a, b" becomes ["a", "b"], while an empty string yields one empty id.
 */
fun MethodCall.toFileListConfig(): PurgeFilesParams =
    PurgeFilesParams(
        monitorFilePath = argument<String>("monitorFileUrl")!!,
        fileIds = argument<String>("fileIds")!!.split(",").map { it.trim() },
        refreshRateInSeconds = argument<Number>("refreshRateInSeconds")!!.toInt(),
    )

/**
 * Numeric arguments are read as Number because the channel may deliver Integer or Long, and toInt
 * truncates larger values.
 */
fun MethodCall.toUploadRequest(): UploadParams =
    UploadParams(
        monitorFilePath = argument<String>("monitorFileUrl")!!,
        relativeFilePath = argument<String>("relativeFilePath")!!,
        fileId = argument<String>("fileId")!!,
        uploadUrl = argument<String>("uploadUrl")!!,
        accessToken = argument<String>("accessToken")!!,
        allowCellularAccess = argument<Boolean>("allowCellularAccess")!!,
        refreshRateInSeconds = argument<Number>("refreshRateInSeconds")!!.toInt(),
        parallelUploads = argument<Boolean>("parallelUploads")!!,
    )
