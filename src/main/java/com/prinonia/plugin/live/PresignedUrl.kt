/*
 * Serializable entry pairing a presigned URL with its file number and expiry.
 */
package com.prinonia.plugin.live

import kotlinx.serialization.Serializable

@Serializable data class PresignedUrl(
    val presignedUrl: String,
    val fileNo: String,
    val expiresIn: Long
)
