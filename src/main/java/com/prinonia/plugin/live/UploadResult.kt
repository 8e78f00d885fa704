/*
 * Upload outcomes per prinoniaId; both error cases carry status and message and differ only in
 * being classed recoverable.
 */
package com.prinonia.plugin.live

import app.session.PrinoniaId

sealed class UploadResult {
    data class Success(val prinoniaId: PrinoniaId): UploadResult()
    data class RecoverableError(val prinoniaId: PrinoniaId, val status: Int, val message: String): UploadResult()
    data class FatalError(val prinoniaId: PrinoniaId, val status: Int, val message: String): UploadResult()
}
