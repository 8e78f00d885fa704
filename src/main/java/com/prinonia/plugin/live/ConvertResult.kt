package com.prinonia.plugin.live

import app.session.PrinoniaId

/**
 * Both cases keep prinoniaId, so callers can match results to recordings.
 */
sealed class ConvertResult {
    data class Success(val prinoniaId: PrinoniaId, val inputFilePath: String, val outputFilePath: String): ConvertResult()
    data class Error(val prinoniaId: PrinoniaId, val message: String): ConvertResult()
}
