package com.prinonia.plugin.live.uploads

import app.session.PrinoniaId

sealed class UploadResult {
    /**
     * Every outcome carries prinoniaId, so it can be read without matching the subtype.
     */
    abstract val prinoniaId: PrinoniaId

    data class Success(override val prinoniaId: PrinoniaId, val url: String? = null) : UploadResult()
    data class RecoverableError(override val prinoniaId: PrinoniaId) : UploadResult()
    data class FatalError(override val prinoniaId: PrinoniaId, val errorMessage: String) : UploadResult()
}
