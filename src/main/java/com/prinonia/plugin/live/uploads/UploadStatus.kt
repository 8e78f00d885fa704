/*
 * Three singleton upload states with no fields, so each one is matched by identity.
 */
package com.prinonia.plugin.live.uploads

sealed class UploadStatus {
    object Idle : UploadStatus()
    object Uploading : UploadStatus()
    object Completed : UploadStatus()
}
