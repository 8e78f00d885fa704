/*
 * Serializable reply record; of its fields, only mobileLiveAllowance accepts null.
 */
package com.prinonia.plugin.live

import kotlinx.serialization.Serializable

@Serializable
data class StartLiveRequestResponse (
    val prinoniaId: String,
    val logPresigned: String,
    val data: List<PresignedUrl>,
    val mobileLiveAllowance: MobileLiveAllowance?
)
