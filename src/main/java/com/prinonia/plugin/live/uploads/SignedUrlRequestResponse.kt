/*
 * Serializable response holding a list of SignedUrlData; when the data field is absent, it decodes
 * as an empty list.
 */
package com.prinonia.plugin.live.uploads

import kotlinx.serialization.Serializable

@Serializable
data class SignedUrlRequestResponse(
    val data: ArrayList<SignedUrlData> = arrayListOf(),
)
