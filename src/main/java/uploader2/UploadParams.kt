package uploader2

/**
 * Input for scheduling an upload.
 *
 * `monitorFilePath` is the path to the file backing the upload monitor.
 */
data class UploadParams(
    val monitorFilePath: String,
    val relativeFilePath: String,
    val fileId: String,
    val uploadUrl: String,
    val accessToken: String,
    val allowCellularAccess: Boolean,
    val refreshRateInSeconds: Int,
    val parallelUploads: Boolean,
)
