/*
 * Serializable request payload naming a file by prinoniaId and fileNo, with an integer batchAhead.
 */
package com.prinonia.plugin.live.uploads

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrlRequestBody(
    val prinoniaId: String,
    val fileNo: String,
    val batchAhead: Int,
)
