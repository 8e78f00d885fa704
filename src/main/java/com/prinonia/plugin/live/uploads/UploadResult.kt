package com.prinonia.plugin.live.uploads

import domain.TrintId

sealed class UploadResult {
    /**
     * Every outcome carries prinoniaId, so it can be read without matching the subtype.
     */
    abstract val prinoniaId: TrintId

    data class Success(override val prinoniaId: TrintId, val value: String? = null) : UploadResult()
    data class RecoverableError(override val prinoniaId: TrintId) : UploadResult()
    data class FatalError(override val prinoniaId: TrintId, val errorMessage: String) : UploadResult()
}
