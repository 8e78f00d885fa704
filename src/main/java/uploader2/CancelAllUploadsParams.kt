package uploader2

/**
 * Input for cancelling all uploads.
 *
 * `monitorFilePath` is the path to the file backing the upload monitor.
 */
data class CancelAllUploadsParams(
    val monitorFilePath: String,
    val refreshRateInSeconds: Int,
)
