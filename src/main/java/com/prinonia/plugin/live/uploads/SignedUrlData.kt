/*
 * One signed URL entry: the URL, its file number and its lifetime added to the current time.
 */
package com.prinonia.plugin.live.uploads

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrlData(val presignedUrl: String, val fileNo: String, val expiresIn: Long)
