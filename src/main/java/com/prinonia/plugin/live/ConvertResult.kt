package com.prinonia.plugin.live

import model.TrintId

/**
 * Both cases keep prinoniaId, so callers can match results to recordings.
 */
sealed class ConvertResult {
    data class Success(val prinoniaId: TrintId, val inputFilePath: String, val outputFilePath: String): ConvertResult()
    data class Error(val prinoniaId: TrintId, val message: String): ConvertResult()
}
