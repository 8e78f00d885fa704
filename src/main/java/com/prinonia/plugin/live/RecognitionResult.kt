package com.prinonia.plugin.live

import model.TrintId

sealed class RecognitionResult {

    /**
     * Both outcomes expose prinoniaId, so callers can read it without matching.
     */
    abstract val prinoniaId: TrintId

    data class Success(
        override val prinoniaId: TrintId
    ): RecognitionResult()

    data class Error(
        override val prinoniaId: TrintId,
        val detail: String
    ): RecognitionResult()
}
