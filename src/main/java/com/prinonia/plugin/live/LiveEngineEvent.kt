/*
 * Defines the closed set of notifications the live engine reports back: upload start and end,
 * request results, amplitude, info text, errors and a recording interruption. As a sealed class,
 * it can be matched exhaustively.
 */
package com.prinonia.plugin.live

import app.audio.InfoTag
import app.audio.PrinoniaError
import app.session.PrinoniaId

sealed class LiveEngineEvent {
    data class FilesWillStartToUpload(val prinoniaId: PrinoniaId) : LiveEngineEvent()
    data class UploadLogsRequestResult(val workerResult: RecognitionResult) : LiveEngineEvent()
    data class StopApiRequestResult(val workerResult: RecognitionResult) : LiveEngineEvent()
    data class NoMoreFilesToUpload(val prinoniaId: PrinoniaId) : LiveEngineEvent()
    data class AmplitudeUpdated(val amplitude: Int) : LiveEngineEvent()
    /**
     * Carries the same three values as the HandleFatalError command.
     */
    data class Error(val prinoniaId: PrinoniaId, val error: PrinoniaError, val detail: String) :
        LiveEngineEvent()
    data class Info(val infoTag: InfoTag, val text:  String) : LiveEngineEvent()
    data object InterruptRecording:LiveEngineEvent()
}
