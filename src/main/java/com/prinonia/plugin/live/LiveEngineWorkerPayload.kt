/*
 * Serializable payload holding upload and log URLs, credentials, segment length, device details
 * and optional allowance figures.
 */
package com.prinonia.plugin.live

import kotlinx.serialization.Serializable

@Serializable data class LiveEngineWorkerPayload(
    val presignedUrls: List<PresignedUrl>,
    val logPresigned: String,
    val accessToken: String,
    val prinoniaId: String,
    val segmentDurationInSeconds: Int,
    val liveEngineEndpoint: String,
    val buildNumber: String,
    val deviceModel: String,
    val osVersion: String,
    val allowedSessionLength: Int?,
    val allowanceUsed: Int?,
    val usageBudget: Int?,
)
