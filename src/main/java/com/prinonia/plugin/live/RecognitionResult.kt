package com.prinonia.plugin.live

import app.session.PrinoniaId

sealed class RecognitionResult {

    /**
     * Both outcomes expose prinoniaId, so callers can read it without matching.
     */
    abstract val prinoniaId: PrinoniaId

    data class Success(
        override val prinoniaId: PrinoniaId
    ): RecognitionResult()

    data class Error(
        override val prinoniaId: PrinoniaId,
        val detail: String
    ): RecognitionResult()
}
