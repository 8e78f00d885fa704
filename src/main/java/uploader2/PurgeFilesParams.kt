package uploader2

/**
 * Input for removing files from the upload monitor.
 *
 * `monitorFilePath` is the path to the file backing the upload monitor.
 */
data class PurgeFilesParams(
    val monitorFilePath: String,
    val fileIds: List<String>,
    val refreshRateInSeconds: Int,
)
