/*
 * Serializable record of one upload's status and file; progress, message and prinoniaId fall back
 * to their defaults when omitted.
 */
package com.prinonia.simple_uploader.workmanager

import kotlinx.serialization.Serializable
import uploader2.UploadStatus

@Serializable
data class UploadDetails(
    val status: UploadStatus,
    val fileId: String,
    val filename: String,
    val relativeFilePath: String,
    val progress:Int=0,
    val message:String ="",
    val prinoniaId: String=""
)
