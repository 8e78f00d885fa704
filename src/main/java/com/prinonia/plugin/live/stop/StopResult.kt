/*
 * Three outcomes of a stop call, mapped onto WorkManager results.
 */
package com.prinonia.plugin.live.stop

sealed class StopResult {
    object Success : StopResult()
    object Retry : StopResult()
    object Failure : StopResult()
}
