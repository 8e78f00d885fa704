/*
 * Connects a wave recorder to an Ogg converter and to background uploads, and reports progress to
 * one listener. Recorder updates go through handleWaveRecorderUpdate, which turns each into a
 * PipelineEvent or, for a finished WAV chunk, hands the file to the converter. Conversion results
 * come back through handleFfmpegUpdate, where a success logs the chunk sizes, deletes the source
 * file and schedules an upload. Use start rather than startRecording when the presigned URLs must
 * be cached before recording begins.
 */
package com.prinonia.plugin.live

import android.content.Context
import app.audio.InfoTag
import app.audio.RecordingError
import app.audio.PrinoniaError
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import com.prinonia.plugin.live.uploads.FileUploadWorker
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import app.session.PrinoniaId

/**
 * accessToken and liveEngineEndpoint are only passed on to upload scheduling, and presignedUrls is
 * only read by start.
 */
internal class LiveRecordingPipeline(
    val context: Context,
    private val waveRecorder: WaveRecorder,
    private val oggConverter: OggConverter,
    private val accessToken: String,
    private val presignedUrls: List<PresignedUrl>,
    private val liveEngineEndpoint: String,
) {

    /**
     * Every event goes through a null-safe call, so events are dropped while this is null.
     * Conversion, file deletion and upload scheduling still run.
     */
    var eventListener: ((PipelineEvent) -> Unit)? = null

    init {
        // Both handlers are attached in init, so an instance is wired from construction and needs
        // no separate setup call.
        waveRecorder.setUpdateCallback { handleWaveRecorderUpdate(it) }
        oggConverter.callback = { handleFfmpegUpdate(it) }
    }

    private fun handleFfmpegUpdate(ffmpegUpdate: ConvertResult) {
        when (ffmpegUpdate) {
            is ConvertResult.Error -> {
                // A failed conversion yields two events: first an Info with the converter message,
                // then an Error tagged Encoding with the same message. The input file is kept and
                // no upload is scheduled.
                eventListener?.invoke(
                    PipelineEvent.Info(
                        InfoTag.Ffmpeg,
                        ffmpegUpdate.message
                    )
                )

                eventListener?.let {
                    it.invoke(
                        PipelineEvent.Error(
                            ffmpegUpdate.prinoniaId,
                            PrinoniaError.Encoding,
                            ffmpegUpdate.message
                        )
                    )
                }
            }
            is ConvertResult.Success -> {
                // Both sizes are read here, before the input file is deleted below, because
                // length() of a deleted file is 0.
                val inputSize = formatByteSize(File(ffmpegUpdate.inputFilePath).length())
                val outputSize = formatByteSize(File(ffmpegUpdate.outputFilePath).length())
                // chunk number sits between "chunk-" and "_READY" in the output file name
                val chunkIdIndexStart =
                    ffmpegUpdate.outputFilePath.indexOf("chunk-", 0) + "chunk-".length
                val chunkIdIndexEnd =
                    ffmpegUpdate.outputFilePath.indexOf("_READY", chunkIdIndexStart)
                // For an output path ending in chunk-12_READY.ogg the substring is 12. toInt
                // throws NumberFormatException if the text between the markers is not a whole
                // number.
                val chunkId = ffmpegUpdate.outputFilePath.substring(
                    chunkIdIndexStart,
                    chunkIdIndexEnd
                ).toInt()

                eventListener?.let {
                    val msg =
                        "chunk $chunkId, pcm: $inputSize, encoded: $outputSize"

                    it.invoke(
                        PipelineEvent.Info(
                            InfoTag.Ffmpeg, msg
                        )
                    )
                    // The log entry sits inside the let block, so it is written only when a
                    // listener is set.
                    LogRecorder.log(msg, SessionState.CurrentSession(ffmpegUpdate.prinoniaId))
                }

                // Only the PCM input is deleted once it has been encoded; the encoded output is
                // not removed here.
                File(ffmpegUpdate.inputFilePath).delete()

                // The upload is scheduled by prinoniaId, not by file path, and the token and
                // endpoint come from this pipeline's constructor.
                FileUploadWorker.scheduleUpload(
                    context,
                    accessToken,
                    liveEngineEndpoint,
                    ffmpegUpdate.prinoniaId
                )

            }
        }
    }

    private fun handleWaveRecorderUpdate(waveRecorderUpdate: LiveEvent) {
        when (waveRecorderUpdate) {
            is LiveEvent.AmplitudeUpdated -> {
                eventListener?.invoke(
                    PipelineEvent.AmplitudeUpdated(
                        waveRecorderUpdate.amplitude
                    )
                )
            }
            is LiveEvent.WavFileCreated -> {
                // Passes the finished chunk to the converter, whose result returns through
                // handleFfmpegUpdate via the callback set in init.
                oggConverter.convert(waveRecorderUpdate.prinoniaId, waveRecorderUpdate.filePath)
            }
            is LiveEvent.RecordingStarted -> {
                eventListener?.invoke(
                    PipelineEvent.RecordingStarted(
                        waveRecorderUpdate.prinoniaId,
                        waveRecorderUpdate.timestamp,
                        waveRecorderUpdate.inputSources
                    )
                )
            }
            is LiveEvent.RecordingStopped -> {
                eventListener?.invoke(
                    PipelineEvent.RecordingStopped(
                        waveRecorderUpdate.prinoniaId,
                        waveRecorderUpdate.lastChunkId
                    )
                )
            }
            is LiveEvent.RecordingPaused -> {
                eventListener?.invoke(
                    PipelineEvent.RecordingPaused(
                        waveRecorderUpdate.timestamp,
                        waveRecorderUpdate.shouldNotifyUser,
                        waveRecorderUpdate.shouldAutomaticallyResume,
                        waveRecorderUpdate.canResume,
                        waveRecorderUpdate.inputSources,
                    )
                )
            }
            is LiveEvent.RecordingResumed -> {
                eventListener?.invoke(
                    PipelineEvent.RecordingResumed(
                        waveRecorderUpdate.timestamp,
                        waveRecorderUpdate.inputSources
                    )
                )
            }
            is LiveEvent.Error -> {
                eventListener?.let {
                    // A start failure becomes AudioRecorder with the detail wrapped in a message,
                    // while a file system failure becomes FileSystemError with the raw detail.
                    when (waveRecorderUpdate.waveRecorderError) {
                        RecordingError.AudioRecorderCannotStart -> it.invoke(
                            PipelineEvent.Error(
                                waveRecorderUpdate.prinoniaId,
                                PrinoniaError.AudioRecorder,
                                "Audio recorder cannot start, error: ${waveRecorderUpdate.detail}"
                            )
                        )
                        RecordingError.FileSystem -> it.invoke(
                            PipelineEvent.Error(
                                waveRecorderUpdate.prinoniaId,
                                PrinoniaError.FileSystemError,
                                waveRecorderUpdate.detail
                            )
                        )
                    }
                }
            }
            is LiveEvent.RecordingPausing -> {
                eventListener?.invoke(
                    PipelineEvent.RecordingPausing(waveRecorderUpdate.inputSources)
                )
            }
            is LiveEvent.IgnorableError -> {
                // Ignorable errors are always tagged Microphone and sent as IgnorableError, not
                // Error.
                eventListener?.invoke(
                    PipelineEvent.IgnorableError(
                        waveRecorderUpdate.prinoniaId,
                        PrinoniaError.Microphone,
                        waveRecorderUpdate.detail
                    )
                )
            }
        }
    }

    fun changeInputSource(inputId: String) {
        waveRecorder.selectInput(inputId)
    }

    fun pauseRecording(){
        waveRecorder.pause(PauseReason.RequestedPause)
    }

    /**
     * Picks the unit by the integer part of log base 1024 of size and keeps at most one decimal,
     * with digit grouping. For example, 500 gives 500 B and 1536 gives 1.5 kB; a zero or negative
     * size returns a bare 0 with no unit.
     */
    fun formatByteSize(size: Long): String {
        if (size <= 0) return "0";
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups];
    }

    /**
     * Acts on FileUploadWorker's cache rather than on this instance's presignedUrls list.
     */
    fun clearPresignedUrls(){

        FileUploadWorker.clearPresignedUrls()
    }

    /**
     * Starts the recorder directly, without the URL caching that start performs first.
     */
    fun startRecording(prinoniaId: PrinoniaId){
        waveRecorder.start(prinoniaId)
    }

    fun resumeRecording(){

        waveRecorder.resume()
    }

    fun start(prinoniaId: PrinoniaId){
        // The presigned URLs are cached for the id before the recorder is started.
        FileUploadWorker.cachePresignedUrls(presignedUrls, prinoniaId)

        // start recording
        waveRecorder.start(prinoniaId)
    }

    fun finishRecording(){
        waveRecorder.stop()
    }
}
