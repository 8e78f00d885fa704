/*
 * Serializable allowance figures; all three are required, unlike the nullable fields in
 * LiveEngineWorkerPayload.
 */
package com.prinonia.plugin.live

import kotlinx.serialization.Serializable

@Serializable data class MobileLiveAllowance(
    val allowedSessionLength: Int,
    val allowanceUsed: Int,
    val usageBudget: Int,
)
