package com.prinonia.plugin.live

import audio.InfoTag
import app.audio.PrinoniaError
import model.TrintId

/**
 * Events reported by the live engine, covering upload progress, request results, audio level, info
 * lines and errors.
 */
sealed class LiveEngineEvent {
    data class FilesWillStartToUpload(val prinoniaId: TrintId) : LiveEngineEvent()
    data class UploadLogsRequestResult(val workerResult: RecognitionResult) : LiveEngineEvent()
    data class StopApiRequestResult(val workerResult: RecognitionResult) : LiveEngineEvent()
    data class NoMoreFilesToUpload(val prinoniaId: TrintId) : LiveEngineEvent()
    data class AmplitudeUpdated(val amplitude: Int) : LiveEngineEvent()
    data class Error(val prinoniaId: TrintId, val error: PrinoniaError, val detail: String) :
        LiveEngineEvent()
    data class Info(val infoTag: InfoTag, val text:  String) : LiveEngineEvent()
    /**
     * Carries no recording id or detail, unlike Error.
     */
    data object InterruptRecording:LiveEngineEvent()
}
