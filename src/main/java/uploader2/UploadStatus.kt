package uploader2

import kotlinx.serialization.Serializable

/**
 * State of one upload in the monitor file; the name is what the file holds.
 */
@Serializable
enum class UploadStatus { STARTED, PROGRESS, ENQUEUED, COMPLETE, ERROR }
