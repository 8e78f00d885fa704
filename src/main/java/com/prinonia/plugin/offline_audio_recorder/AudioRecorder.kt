/*
 * Records audio from the microphone to an HE-AAC .m4a file and reports each change of recording
 * state to the onUpdate callback as a RecorderEvent. startRecording builds and starts the
 * MediaRecorder on a main-thread coroutine, then starts an AudioInterruptionManager and a
 * MicrophoneInputSelector (session) that supplies the current input for every event. A single
 * state field tells running from paused by the user or paused by an interruption. The service's
 * pause, resume and interruption calls change that state. The session's deliverDevices then emits
 * one event per delivered input. stopRecording tears everything down and cancels the coroutine
 * job.
 */
package com.prinonia.plugin.offline_audio_recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import app.audio.AudioInterruptionManager
import app.audioinput.InputResult
import app.audio.InputUpdateListener
import app.audio.InterruptionCallback
import app.audioinput.MicrophoneInputSelector
import app.audioinput.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * onUpdate receives every event this recorder produces; interruptionCallback is passed to the
 * AudioInterruptionManager and is not called directly here.
 */
internal class AudioRecorder(private val onUpdate: (RecorderEvent) -> Unit, private val interruptionCallback: InterruptionCallback) : InputUpdateListener {
    private var mediaRecorder: MediaRecorder? = null
    private lateinit var filePath: String

    /**
     * Cancelled in stopRecording; a cancelled Job launches nothing further, so each instance can
     * start recording only once.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * null while recording; PausedByInterruption after an interruption pause, PausedByUser after a user pause.
     */
    private var state: RecorderState? = null
    /**
     * Time of the first pause in the current pause period, or 0 while not paused.
     */
    private var pauseTimeMillis: Long = 0
    /**
     * Created only after the recorder has started; until then selectInput returns null and
     * deliverDevices calls are skipped.
     */
    private var session: MicrophoneInputSelector? = null
    private var monitor: AudioInterruptionManager? = null

    fun selectInput(inputId: String): InputResult? {
        return session?.setPreferredInput(inputId)
    }

    /**
     * True for both PausedByUser and PausedByInterruption.
     */
    private val isPauseActive: Boolean
        get() = hasPauseState
    private val hasPauseState: Boolean
        get() = state != null
    private val isPaused: Boolean
        get() = state == RecorderState.PausedByInterruption
    private val isPausedNow: Boolean
        get() = state == RecorderState.PausedByInterruption
    private val isPausedByInterruption: Boolean
        get() = state == RecorderState.PausedByInterruption

    // Helper to create MediaRecorder based on SDK version
    @Suppress("DEPRECATION")
    private fun createMediaRecorder(context: Context): MediaRecorder {
        // API 31 and later take a Context in the constructor; older levels use the deprecated
        // no-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
    }

    // Helper to get client session ID safely
    private val clientSessionId: Int?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Read each time the getter runs, so it gives null until mediaRecorder is assigned at
            // the end of the start coroutine.
            mediaRecorder?.activeRecordingConfiguration?.clientAudioSessionId
        } else {
            null // AudioRecordingConfiguration requires API 29+
        }

    private fun setPauseTime(currentTimeMillis: Long) {
        // Keeps the earliest pause time: a user pause at 1000 followed by an interruption at 1500
        // leaves 1000. Passing 0 always resets it.
        if (pauseTimeMillis == 0L || currentTimeMillis == 0L) {
            pauseTimeMillis = currentTimeMillis
        }
    }

    private fun emitInterruptionReleased(input: String) {
        onUpdate(
            RecorderEvent.InterruptionReleased(
                pauseTimeMillis, input,
                isPaused
            )
        )
    }

    private fun emitInputUpdate(input: String) {
        onUpdate(
            RecorderEvent.Recording(
                System.currentTimeMillis(),
                input
            )
        )
    }

    private fun emitResumed(input: String) {
        onUpdate(
            RecorderEvent.Resumed(
                System.currentTimeMillis(),
                input
            )
        )
    }

    private fun emitInterruptedInput(input: String) {
        // Sends the stored first-pause time, not the current time.
        onUpdate(RecorderEvent.Interrupted(pauseTimeMillis, input, isPaused, isPausedNow))
    }

    private fun emitPausedInput(input: String) {
        // The third argument is always true for a user pause.
        onUpdate(RecorderEvent.Paused(pauseTimeMillis, input, true, isPaused, isPausedNow))
    }

    private fun notifyInputUpdate() {
        session?.deliverDevices { input -> emitInputUpdate(input) }
    }
    private fun notifyResume() {
        // Must run before the events are emitted so that a later pause starts a new pause period.
        setPauseTime(0)
        session?.deliverDevices { input -> emitResumed(input) }
    }

    fun resume() {
        mediaRecorder?.resume()
        notifyResume()
        // Cleared after the Resumed events are emitted; onMicrophoneInput stays silent until this
        // line.
        state = null
    }

    fun startRecording(context: Context, fileId: String, fileName: String) {
        // Runs on Dispatchers.Main; mediaRecorder stays null until this coroutine reaches its last
        // line, so pause and resume calls made earlier do nothing.
        scope.launch {
            val recorder = createMediaRecorder(context)
            // MediaRecorder needs this order: source, output format, output file, then encoder
            // settings, then prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            RecordingFiles.helper.createDirectory(context, fileId)
            filePath = RecordingFiles.helper.getFilePath(context, fileId, "$fileName.m4a")
            recorder.setOutputFile(filePath)

            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
            // 44.1 kHz sampling at 64 kbit/s.
            recorder.setAudioSamplingRate(44100)
            recorder.setAudioEncodingBitRate(64000)

            try {
                recorder.prepare()
                // The lambda reads clientSessionId lazily, so the monitor sees the recorder's
                // session id only once one is available.
                val monitor = AudioInterruptionManager(interruptionCallback) { clientSessionId }
                monitor.start(context)
                this@AudioRecorder.monitor = monitor

                recorder.start()
                // Built after start() because the selector is given the running recorder.
                session = MicrophoneInputSelector(context, recorder, this@AudioRecorder)

                notifyInputUpdate()

            } catch (t: Throwable) {
                onUpdate(RecorderEvent.Error(ErrorCode.AudioRecorder, "Start recording failed with exception: ${t.stackTraceToString()}"))
            }

            // Assigned outside the try, so it is also set when prepare or start threw.
            mediaRecorder = recorder
        }
    }

    fun stopRecording() {
        // Cancelling first stops a start coroutine that has not yet run.
        job.cancel()

        monitor?.stop()
        monitor = null

        session?.release()
        session = null

        // failures while stopping are ignored; the recorder is released either way
        mediaRecorder?.runCatching {
            stop()
        }
        mediaRecorder?.release()
        mediaRecorder = null
        state = null

        // Reports the path set by startRecording.
        onUpdate(RecorderEvent.Stopped(filePath))
    }

    fun pauseForInterruption() {
        mediaRecorder?.apply {
            // Pauses even if the user had already paused; the state check below only decides which
            // pause kind is recorded.
            pause()

            // A user pause (PausedByUser) is kept; only a running recorder is marked PausedByInterruption.
            if (!hasPauseState)
                state = RecorderState.PausedByInterruption
            setPauseTime(System.currentTimeMillis())

            session?.deliverDevices { input -> emitInterruptedInput(input) }
        }
    }

    fun pause() {
        mediaRecorder?.pause()
        state = RecorderState.PausedByUser

        setPauseTime(System.currentTimeMillis())

        session?.deliverDevices { input -> emitPausedInput(input) }
    }

    fun resumeFromInterruption() {
        mediaRecorder?.apply {
            // A user pause (PausedByUser) is kept; only a recorder paused by the interruption resumes.
            if (isPausedByInterruption) resume()

            // Emitted before state is cleared, so InterruptionReleased carries isPaused true when
            // the interruption had paused the recording.
            session?.deliverDevices { input -> emitInterruptionReleased(input) }

            if (isPausedByInterruption) {
                state = null
            }
        }
    }

    override fun onMicrophoneInput(microphoneInputJson: String) {
        // Input changes are not reported while paused in either way.
        if (isPauseActive) return
        onUpdate(RecorderEvent.Recording(System.currentTimeMillis(), microphoneInputJson))
    }
}
