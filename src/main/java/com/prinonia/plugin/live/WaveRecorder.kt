/*
 * Records microphone audio into a series of fixed-length WAV chunk files and reports progress as
 * LiveEvent values through one callback. start builds an AudioRecord and launches readLoop, which
 * fills one chunk's worth of bytes and hands each chunk to writeChunk on the IO dispatcher for as
 * long as the shared RecordingState stays active. pause and stop first change that state, then
 * wait on a semaphore that readLoop releases when it leaves its loop, and only after that do they
 * release the AudioRecord. Interruption and input-device callbacks change the same state; when
 * recording is already paused, they re-send the last paused event with updated flags. Chunk
 * numbering is kept in ChunkState: it goes up after each successful write and is set back to 0 on
 * stop.
 */
package com.prinonia.plugin.live

import app.audio.AudioInterruptionManager
import app.audio.AudioLevelMeter
import app.audio.ChunkState
import app.audio.InterruptionCallback
import app.audio.InputUpdateListener
import app.audio.RecordingError
import app.audio.WaveConfig
import app.audio.WaveHeaderWriter
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import android.content.Context
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import app.session.PrinoniaId
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Every coroutine this class starts runs in scope. chunkDurationInSeconds sets the length of each
 * file chunk and the size of the AudioRecord buffer.
 */
internal class WaveRecorder(private val context: Context, private val chunkDurationInSeconds: Int, private val scope: CoroutineScope = GlobalScope) :
    InterruptionCallback, InputUpdateListener {
    /**
     * start assigns this before it registers any listener, so the interruption and input callbacks
     * always find it set.
     */
    private lateinit var prinoniaId: PrinoniaId
    /**
     * This is null before start and between a finished pause and the next resume, because pause
     * releases the record; start and resume each build a new one.
     */
    private var audioRecord: AudioRecord? = null
    private val audioConfig = WaveConfig()
    /**
     * The caller's thread and the coroutines both read this; readLoop checks isRecordingActive
     * once per chunk.
     */
    private val state = RecordingState()
    /**
     * The single permit starts out taken, so availablePermits is 0 and the first acquire in pause
     * or stop suspends until the read loop releases it. Each pause or stop waits here for
     * the current chunk to be finished.
     */
    private val lock = Semaphore(1, 1)
    /**
     * This is set only once the pause coroutine holds the permit, so it marks when recording
     * actually stopped rather than when the pause was asked for.
     */
    private var pausedAt: Long? = null
    // The pause coroutine, which holds the permit once it has run.
    private var pausing: Job? = null

    private var audioInterruptionManager: AudioInterruptionManager? = null

    /**
     * This is null until setUpdateCallback runs, and until then no event is sent anywhere.
     */
    var updateCallback: ((LiveEvent) -> Unit)? = null
        private set
    /**
     * This holds the last event that went through the wrapper from setUpdateCallback. The
     * interruption handlers use it to tell whether a pause has already finished.
     */
    private var lastUpdate: LiveEvent? = null
    private var inputMonitor: AudioInputMonitor? = null
    /**
     * readLoop sets this on a read error and writeChunk sets it on an IOException; readLoop checks
     * it after each chunk, and pause and stop clear it.
     */
    private var fatalError = false

    /**
     * This is only available on API 29 and above, and it is null when no record is active. The
     * interruption manager gets it through a lambda, so each call reads the current AudioRecord.
     */
    private val audioSessionId: Int?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioRecord?.activeRecordingConfiguration?.clientAudioSessionId
        } else {
            null
        }

    /**
     * Throws if a session is already recording. It marks the state as recording before
     * startRecording, and it launches the read loop only after the record, the input monitor and
     * the started event are all in place.
     */
    fun start(prinoniaId: PrinoniaId) {
        if (state.isRecording) {
            throw IllegalStateException("Already recording. Did you forget to stop the previous session by calling stopRecording?")
        }
        this.prinoniaId = prinoniaId
        // computeBufferSize makes the internal buffer hold at least one whole chunk of audio, so
        // the reads between chunks do not overflow it.
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            audioConfig.sampleRate,
            audioConfig.channels,
            audioConfig.audioEncoding,
            computeBufferSize(chunkDurationInSeconds)
        )
        audioInterruptionManager = AudioInterruptionManager(this) { audioSessionId }
            .also { it.start(context) }

        state.startRecording()
        try {
            audioRecord!!.startRecording()
        } catch (e: IllegalStateException) {
            updateCallback?.let {
                it.invoke(
                    LiveEvent.Error(
                        prinoniaId = prinoniaId,
                        waveRecorderError = RecordingError.AudioRecorderCannotStart
                    )
                )
            }
            LogRecorder.log(
                "WaveRecorder: error audioRecord.startRecording, releasing lock ${lock.availablePermits}",
                SessionState.CurrentSession(prinoniaId)
            )
            // With no read loop running, this release makes a permit available, so a later pause
            // or stop acquires it at once instead of waiting.
            lock.release()
            return
        }

        // The monitor is created only after startRecording has succeeded, and it is started on the
        // live AudioRecord.
        val session = AudioInputMonitor(context, this)
        inputMonitor = session
        audioRecord?.let {
            session.start(it)
        }
        // This is sent before readLoop is launched, so RecordingStarted comes before any
        // AmplitudeUpdated event.
        notifyStarted(prinoniaId)

        // readLoop makes blocking reads, so it keeps a Default dispatcher thread busy until the
        // session is paused or stopped.
        scope.launch(Dispatchers.Default) {
            readLoop(context, prinoniaId, chunkDurationInSeconds)
        }
    }

    /**
     * Returns without sending anything when there is no input monitor; the device description
     * comes from the monitor at the time of the call.
     */
    private fun notifyStarted(prinoniaId: PrinoniaId) {
        val session = inputMonitor ?: return
        updateCallback?.invoke(
            LiveEvent.RecordingStarted(
                prinoniaId,
                System.currentTimeMillis(),
                session.describeDevices()
            )
        )
    }

    private fun notifyResumed() {
        val session = inputMonitor ?: return
        updateCallback?.invoke(
            LiveEvent.RecordingResumed(
                System.currentTimeMillis(), session.describeDevices()
            )
        )
    }

    /**
     * The wrapper records every event in lastUpdate before it forwards it. Passing null still
     * installs the wrapper, so lastUpdate keeps being tracked even though no events are delivered.
     */
    fun setUpdateCallback(callback: ((LiveEvent) -> Unit)?) {
        updateCallback = {
            lastUpdate = it
            callback?.invoke(it)
        }
    }

    /**
     * If the last event was RecordingPaused, the recording is already stopped, so only the flags
     * are refreshed. Any other last event starts a pause with InterruptionPause.
     */
    override fun onInterrupted() {
        LogRecorder.log(
            "WaveRecorder:interruptRecording --- pausing ---",
            SessionState.CurrentSession(prinoniaId)
        )
        state.markInterrupted()
        when (val currentState = lastUpdate) {
            is LiveEvent.RecordingPaused -> {
                LogRecorder.log(
                    "WaveRecorder:interruptRecording --- recording already paused --- userCanResume: ${state.isPausedOnRequest}, shouldNotifyUser: ${state.isPausedByOngoingInterruption}",
                    SessionState.CurrentSession(prinoniaId)
                )

                updateCallback?.invoke(
                    currentState.copy(
                        canResume = state.isPausedOnRequest,
                        shouldNotifyUser = state.isPausedByOngoingInterruption
                    )
                )
            }

            else -> {
                LogRecorder.log(
                    "WaveRecorder:interruptRecording --- pause recording",
                    SessionState.NoSession
                )
                pause(PauseReason.InterruptionPause)
            }
        }
    }

    /**
     * Device changes are ignored while paused. Otherwise they are reported as a new
     * RecordingStarted event that carries the given input description.
     */
    override fun onMicrophoneInput(microphoneInputString: String) {
        if (state.isPaused) {
            return
        }

        updateCallback?.let {
            it.invoke(
                LiveEvent.RecordingStarted(
                    prinoniaId,
                    System.currentTimeMillis(),
                    microphoneInputString
                )
            )
        }
    }


    /**
     * This does not resume anything itself. It only re-sends the paused event with
     * shouldAutomaticallyResume taken from the state, and it does nothing unless the last event
     * was RecordingPaused.
     */
    override fun onInterruptionEnded() {
        LogRecorder.log(
            "WaveRecorder:releaseRecordingInterruption --- interruption released",
            SessionState.CurrentSession(prinoniaId)
        )
        state.clearInterrupted()
        when (val currentState = lastUpdate) {
            is LiveEvent.RecordingPaused -> {
                LogRecorder.log(
                    "WaveRecorder:releaseRecordingInterruption --- recording already paused --- userCanResume: ${state.isPausedOnRequest}, canAutomaticallyResume: ${state.isPausedByEndedInterruption}",
                    SessionState.CurrentSession(prinoniaId)
                )

                updateCallback?.invoke(
                    currentState.copy(
                        canResume = state.isPausedOnRequest,
                        shouldNotifyUser = state.isPausedByOngoingInterruption,
                        shouldAutomaticallyResume = state.isPausedByEndedInterruption
                    )
                )
            }

            else -> {
                return
            }
        }
    }

    /**
     * The pause takes effect in two steps. RecordingPausing goes out at once; RecordingPaused goes
     * out only after the read loop has finished its current chunk and handed over the permit.
     */
    fun pause(pausedBy: PauseReason) {
        val session = inputMonitor
        if (state.isIdle) {
            LogRecorder.log(
                "WaveRecorder:Pause --- Can't pause recording because the recorder is not in recording state",
                SessionState.CurrentSession(prinoniaId)
            )
            return
        }

        // Changing the state first is what makes readLoop's isRecordingActive check fail at the
        // end of the current chunk.
        state.pause(pausedBy)
        session?.let { activeSession ->
            updateCallback?.invoke(LiveEvent.RecordingPausing(activeSession.describeDevices()))
        }
        // The job is kept so that resume can refuse while it is still running and stop can join
        // it.
        pausing = scope.launch(Dispatchers.Default) {
            LogRecorder.log(
                "WaveRecorder:Pause --- Telling recorder to pause, trying to acquire lock --- permits: ${lock.availablePermits}",
                SessionState.CurrentSession(prinoniaId)
            )
            // With no permits available, this suspends until readLoop runs lock.release after its
            // last write.
            lock.acquire()
            pausedAt = System.currentTimeMillis()
            // The inputs are read while the monitor still runs; the event goes out only after the
            // release below, so a resume that answers it is not undone by this coroutine.
            val inputSources = inputMonitor?.describeDevices()
            inputMonitor?.stop()
            // The record is released here, and resume builds a new one.
            audioRecord!!.release()
            audioRecord = null
            // Clearing the flag lets the read loop started by resume begin without an earlier
            // failure carried over.
            fatalError = false
            // RecordingPaused is sent only when an input monitor existed to describe the devices.
            inputSources?.let { inputSources ->
                updateCallback?.invoke(
                    LiveEvent.RecordingPaused(
                        pausedAt!!,
                        state.isPausedByOngoingInterruption,
                        state.isPausedOnRequest,
                        state.isPausedByEndedInterruption,
                        inputSources
                    )
                )
            }
        }

    }

    /**
     * The permit count runs like this: it starts at 0; the read loop releases and it becomes 1;
     * the pause coroutine acquires and it goes back to 0. The loop this method launches releases
     * again before the next pause or stop, so each acquire is matched by one release.
     */
    fun resume() {
        // A pause still waiting for the read loop to end is not in effect yet.
        if (state.isNotPaused || pausing?.isActive == true) {
            LogRecorder.log(
                "WaveRecorder:Resume --- Can't resume recording because the recorder is not in the paused state",
                SessionState.CurrentSession(prinoniaId)
            )
            return
        }

        // The state changes before the new record is built, so the coming readLoop sees
        // isRecordingActive as true.
        state.resume()


        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                audioConfig.sampleRate,
                audioConfig.channels,
                audioConfig.audioEncoding,
                computeBufferSize(chunkDurationInSeconds)
            )
            audioRecord!!.startRecording()
        } catch (e: IllegalStateException) {
            updateCallback?.let {
                it.invoke(
                    LiveEvent.Error(
                        prinoniaId = prinoniaId,
                        waveRecorderError = RecordingError.AudioRecorderCannotStart
                    )
                )
            }
            LogRecorder.log(
                "WaveRecorder: error audioRecord.startRecording, releasing lock ${lock.availablePermits}",
                SessionState.CurrentSession(prinoniaId)
            )
            // This is the same release as in start's failure path: with no loop running, the next
            // pause or stop gets a permit at once.
            lock.release()
            return
        }

        // The existing monitor is reused and restarted on the new AudioRecord, since the old one
        // was released by the pause.
        inputMonitor?.let { activeSession ->
            audioRecord?.let {
                activeSession.start(it)
            }
        }
        notifyResumed()
        // Each resume starts a fresh readLoop that recomputes the buffer sizes and keeps the chunk
        // numbering from ChunkState.
        scope.launch(Dispatchers.Default) {
            readLoop(context, prinoniaId, chunkDurationInSeconds)
        }
    }

    /**
     * This does nothing unless recording. stopRecording makes the running readLoop leave its loop
     * after the current chunk, and the coroutine below then waits either for that loop's release
     * or for the pause job.
     */
    fun stop() {
        if (state.isNotRecording) {
            return
        }

        state.stopRecording()

        scope.launch(Dispatchers.Default) {
            // While paused, the pause coroutine takes the only permit once the read loop has
            // ended, so a second acquire would never return. The stop waits for that coroutine
            // instead.
            if (state.isUnpaused) {
                LogRecorder.log(
                    "WaveRecorder:Stop --- Telling recorder to stop, trying to acquire lock --- permits: ${lock.availablePermits}",
                    SessionState.CurrentSession(prinoniaId)
                )
                lock.acquire()
            } else {
                pausing?.join()
            }

            // The interruption manager and the input monitor are stopped and cleared before the
            // AudioRecord is released and the state is reset.
            audioInterruptionManager?.stop()
            audioInterruptionManager = null
            inputMonitor?.stop()
            inputMonitor = null

            audioRecord?.release()
            audioRecord = null
            state.reset()

            // chunkId is incremented after each successful write, so subtracting 1 gives the last
            // chunk written. With chunks 0, 1 and 2 written, chunkId is 3 and the value reported
            // is 2; if nothing was written, it is -1.
            updateCallback?.invoke(LiveEvent.RecordingStopped(prinoniaId, ChunkState.chunkId() - 1))
            LogRecorder.log(
                "WaveRecorder:Stop --- Lock acquired, recorder stopped",
                SessionState.CurrentSession(prinoniaId)
            )

            // ChunkState is called on the type itself, so this counter does not belong to the
            // instance. Setting it to 0 after the stopped event makes the next session number its
            // files from 0.
            ChunkState.setChunkId(0)
            fatalError = false
        }
    }

    /**
     * The loop reads whole chunks into memory and starts each file write without waiting for it.
     * On a setup failure or a fatal error it returns early, releasing the permit itself.
     */
    private suspend fun readLoop(context: Context, prinoniaId: PrinoniaId, chunkDurationInSeconds: Int) {
        LogRecorder.log("WaveRecorder: Start recording loop", SessionState.CurrentSession(prinoniaId))
        val minBuffer = AudioRecord.getMinBufferSize(
            audioConfig.sampleRate,
            audioConfig.channels,
            audioConfig.audioEncoding
        )

        val fileChunkSize = computeChunkBytes(chunkDurationInSeconds)
        // Example: a minimum of 3,584 with a desired size of 4,096 gives 4,096, and a minimum of
        // 8,192 stays 8,192.
        val bufferSize = roundUpToMultiple(minBuffer, ChunkState.desiredBufferSize())
        // One read buffer must fit inside one file chunk; otherwise numberOfAudioSegments would be
        // 0.
        if (bufferSize > fileChunkSize) {
            updateCallback?.invoke(
                LiveEvent.Error(
                    prinoniaId = prinoniaId,
                    waveRecorderError = RecordingError.FileSystem,
                    detail = "minBuffer: $bufferSize greater than desired file chunk size: $fileChunkSize"
                )
            )
            LogRecorder.log(
                "WaveRecorder:Write --- Error determining buffer size. Releasing lock --- permits: ${lock.availablePermits}, min buffer size: $minBuffer, actual buffer size:$bufferSize, file buffer: $fileChunkSize",
                SessionState.CurrentSession(prinoniaId)
            )
            lock.release()
            return
        }

        // This is integer division, so any remainder is dropped. For example, 320,000 / 4,096 = 78
        // reads, or 319,488 bytes, which is a little less than the full duration.
        val numberOfAudioSegments = (fileChunkSize / bufferSize)

        LogRecorder.log(
            "WaveRecorder --- Recorder min buffer: $minBuffer, file buffer: $fileChunkSize, desired buffer size: ${ChunkState.desiredBufferSize()}, actual buffer size: $bufferSize, numberOfAudioSegments: $numberOfAudioSegments",
            SessionState.CurrentSession(prinoniaId)
        )

        // State is checked only between chunks, so a pause or stop takes effect after the current
        // chunk has been read in full, which is up to chunkDurationInSeconds worth of audio.
        var lastWrite: Job? = null
        while (state.isRecordingActive) {
            // A new stream is made for each chunk, sized to the full chunk.
            val out = ByteArrayOutputStream(fileChunkSize)
            var totalBytesRead = 0

            LogRecorder.log(
                "WaveRecorder:Read --- Starting new chunk --- chunkId: ${ChunkState.chunkId()}, bytesRead: $totalBytesRead",
                SessionState.CurrentSession(prinoniaId)
            )
            for (i in 1..numberOfAudioSegments) {
                // A new buffer is used for each read, and the whole buffer is appended;
                // totalBytesRead adds bufferSize, not the returned count.
                val buffer = ByteArray(bufferSize)
                // With READ_BLOCKING, the read waits until the buffer is filled or an error code
                // is returned, and ChunkState.isReadError classifies that result.
                val result: Int = readAudio(buffer, bufferSize)
                if (!ChunkState.isReadError(result)) {
                    // One AmplitudeUpdated event is sent per successful read, so each chunk
                    // produces numberOfAudioSegments of them.
                    val peak = AudioLevelMeter.getPeakLevel(buffer)

                    updateCallback?.invoke(
                        LiveEvent.AmplitudeUpdated(
                            peak
                        )
                    )

                    out.write(buffer)
                    totalBytesRead += bufferSize
                } else {
                    // Error
                    updateCallback?.invoke(
                        LiveEvent.Error(
                            prinoniaId = prinoniaId,
                            waveRecorderError = RecordingError.FileSystem,
                            detail = "AudioRecord result not successful. Actual: $result"
                        )
                    )
                    LogRecorder.log(
                        "WaveRecorder:Read --- AudioRecord result not successful. Requesting stop --- chunkId: ${ChunkState.chunkId()}, permits: ${lock.availablePermits}, audio result: $result",
                        SessionState.CurrentSession(prinoniaId)
                    )
                    fatalError = true
                    // This break only leaves the inner for loop; the fatalError check below is
                    // what ends readLoop.
                    break
                }
            }

            LogRecorder.log(
                "WaveRecorder:Read --- Bytes read from microphone --- chunkId: ${ChunkState.chunkId()}, bytesRead: $totalBytesRead",
                SessionState.CurrentSession(prinoniaId)
            )

            // writeChunk can also set this flag for an earlier chunk. In that case the chunk just
            // read is dropped, and the return skips the join on lastWrite.
            if (fatalError) {
                lock.release()
                out.close()
                LogRecorder.log(
                    "WaveRecorder:Read --- Fatal occurred, preventing new write --- permits: ${lock.availablePermits}",
                    SessionState.CurrentSession(prinoniaId)
                )
                return
            }

            val bytes = out.toByteArray()
            // The write is not awaited, so reading the next chunk overlaps with writing this one;
            // only the latest job is kept, for the join after the loop.
            lastWrite = writeChunk(context, prinoniaId, bytes)

            out.close()
        }

        // This is the normal handoff that wakes a waiting pause or stop. It happens only after
        // the last chunk's write has ended, written or failed, so the file on disk is complete
        // before the AudioRecord is released.
        lastWrite?.join()
        lock.release()
        LogRecorder.log(
            "WaveRecorder:Write --- Told to stop recording. Released lock --- permits: ${lock.availablePermits}",
            SessionState.CurrentSession(prinoniaId)
        )

        // The loop ended because the state no longer allows recording, and this is logged for
        // diagnosis.
        if (!state.isRecordingActive) {
            LogRecorder.log(
                "WaveRecorder:Read --- Cannot read from microphone --- :: $state",
                SessionState.CurrentSession(prinoniaId)
            )
        }
    }

    /**
     * The raw PCM bytes are written to the file first, then WaveHeaderWriter runs on the same
     * path. chunkId is read when the coroutine runs, and it is increased only after a successful
     * write, so a failed chunk's number is reused.
     */
    private fun writeChunk(
        context: Context,
        prinoniaId: PrinoniaId,
        bytes: ByteArray,
    ): Job {
        return scope.launch(Dispatchers.IO) {
            try {
                val path = createFilePath(context, prinoniaId, ChunkState.chunkId())
                LogRecorder.log(
                    "WaveRecorder:Write --- Starting --- path: $path",
                    SessionState.CurrentSession(prinoniaId)
                )
                FileOutputStream(File(path)).use { it.write(bytes) }

                LogRecorder.log(
                    "WaveRecorder:Write --- Bytes written to file, writing header --- chunkId: ${ChunkState.chunkId()}, path: $path",
                    SessionState.CurrentSession(prinoniaId)
                )
                WaveHeaderWriter(path, audioConfig).writeHeader()

                updateCallback?.invoke(LiveEvent.WavFileCreated(prinoniaId, path))
                LogRecorder.log(
                    "WaveRecorder:Write --- Finished writing chunk --- chunkId: ${ChunkState.chunkId()}",
                    SessionState.CurrentSession(prinoniaId)
                )

                ChunkState.setChunkId(ChunkState.chunkId() + 1)
            } catch (e: IOException) {
                // Setting the flag makes the read loop stop after its current chunk and release
                // the lock there. After the last chunk, the read loop has already stopped and
                // releases the lock once this write has ended.
                fatalError = true
                updateCallback?.invoke(
                    LiveEvent.Error(
                        prinoniaId = prinoniaId,
                        waveRecorderError = RecordingError.FileSystem,
                        detail = e.message ?: ""
                    )
                )
                LogRecorder.log(
                    "WaveRecorder:Write --- Error during write. Requesting stop --- chunkId: ${ChunkState.chunkId()}, permits: ${lock.availablePermits}, error: ${e.message}",
                    SessionState.CurrentSession(prinoniaId)
                )
            }
        }
    }

    /**
     * The argument is multiplied by bytesPerSecond, so it is taken as seconds; start and resume
     * pass chunkDurationInSeconds. If the platform minimum is larger, that minimum is returned
     * unchanged.
     */
    private fun computeBufferSize(fileChunkSize: Int): Int {
        val minBuffer = AudioRecord.getMinBufferSize(
            audioConfig.sampleRate,
            audioConfig.channels,
            audioConfig.audioEncoding
        )

        // The AudioRecord buffer holds at least one whole file chunk, which is chunkDurationInSeconds times
        // bytesPerSecond, or the platform minimum if that is larger.
        val bufferSize = fileChunkSize * ChunkState.bytesPerSecond()
        if (minBuffer < bufferSize) {
            return bufferSize
        }

        return minBuffer
    }

    /**
     * Example: a 10 second chunk at 32,000 bytes per second comes to 320,000 bytes.
     */
    private fun computeChunkBytes(fileChunkSize: Int): Int {
        return fileChunkSize * ChunkState.bytesPerSecond()
    }

    /**
     * The check number - remainder == number holds only when remainder is 0. Example: for 5,000
     * and 4,096, the remainder is 904, so the result is 5,000 + 4,096 - 904 = 8,192. A multiple of
     * 0 throws ArithmeticException.
     */
    private fun roundUpToMultiple(number: Int, multiple: Int): Int {
        val remainder = number % multiple
        if (number - remainder == number) {
            return number
        }
        val adjustedNumber = number + multiple - remainder
        return adjustedNumber
    }

    /**
     * Each chunk number maps to one path, so a reused number overwrites the file at that path.
     */
    private fun createFilePath(context: Context, prinoniaId: PrinoniaId, chunkId: Int): String {
        val chunkPathPrefix = RecordingFilePathUtil.getChunkPathPrefix(context, prinoniaId)
        val paddedNumber = PaddedNumbers.zeroPad(chunkId)
        // The prefix ends with "-chunk-", so the padded number is joined with no separator.
        return "$chunkPathPrefix$paddedNumber.wav"
    }

    /**
     * Returns the number of bytes read, or a negative AudioRecord error code, which readLoop
     * checks.
     */
    private fun readAudio(buffer: ByteArray, bufferSizeInBytes: Int): Int {
        return audioRecord!!.read(buffer, 0, bufferSizeInBytes, AudioRecord.READ_BLOCKING)
    }

    /**
     * This does nothing when there is no input monitor. Only Error results are reported, as
     * IgnorableError, and recording goes on either way.
     */
    fun selectInput(inputId: String) {
        val selection = inputMonitor?.setPreferredDevice(inputId) ?: return
        if (selection is DeviceSelectResult.Error) {
            updateCallback?.invoke(LiveEvent.IgnorableError(prinoniaId, selection.message))
        }
    }
}
