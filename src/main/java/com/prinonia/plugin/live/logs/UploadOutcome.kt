/*
 * Three upload results, mapped one-to-one onto WorkManager success, failure, retry.
 */
package com.prinonia.plugin.live.logs

sealed class UploadOutcome {
    object Success : UploadOutcome()
    object Failure : UploadOutcome()
    object Retry : UploadOutcome()
}
