package com.prinonia.plugin.live

import model.TrintId

/**
 * Errors split into recoverable and fatal, each with status and message.
 */
sealed class UploadResult {
    data class Success(val prinoniaId: TrintId): UploadResult()
    data class RecoverableError(val prinoniaId: TrintId, val status: Int, val message: String): UploadResult()
    data class FatalError(val prinoniaId: TrintId, val status: Int, val message: String): UploadResult()
}
