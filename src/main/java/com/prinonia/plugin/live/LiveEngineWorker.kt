/*
 * Runs one long-lived WorkManager job that records audio through LiveRecordingPipeline and carries
 * each session from recording start through chunk upload, stop request and logs upload to
 * shutdown. startLiveEngine either enqueues a worker carrying a compressed JSON payload or, if a
 * tagged worker is already queued or running, sends it a RestartLiveEngine command, so several
 * prinoniaIds can share one worker. In doWork, pipeline callbacks are turned into RecordingEvents
 * emissions. Two collectors react to engine events and commands, and they share a set of running
 * prinoniaIds, a map of prinoniaIds allowed a stop request, and a set flagged for reassembly.
 * doWork then waits on a lock condition until a collector calls signalShutdown or the work is
 * cancelled, and afterwards releases its network callback, jobs and lifecycle observer.
 */
package com.prinonia.plugin.live

import app.session.PrinoniaId
import app.audio.AppLifecycleObserver
import app.audio.ChunkState
import app.audio.InfoTag
import app.audio.SessionIdStorage
import app.audio.SessionIdStore
import app.audio.PrinoniaError
import app.audio.createPeriodicFlow
import app.audio.getConnectivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinonia.plugin.live.LiveEngineEvent.FilesWillStartToUpload
import com.prinonia.plugin.live.LiveEngineEvent.NoMoreFilesToUpload
import com.prinonia.plugin.live.LiveEngineEvent.StopApiRequestResult
import com.prinonia.plugin.live.LiveEngineEvent.UploadLogsRequestResult
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.LogRecorder.log
import com.prinonia.plugin.live.logs.SessionState.CurrentSession
import com.prinonia.plugin.live.logs.SessionState.NoSession
import com.prinonia.plugin.live.stop.StopApiRequestWorker
import com.prinonia.plugin.live.uploads.FileUploadWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.serialization.json.Json

/**
 * A CoroutineWorker whose doWork keeps running while any session is open. The tagged instance
 * found by startLiveEngine is reused for later sessions.
 */
class LiveEngineWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    companion object {
        /**
         * Called once per new session. The getWorkInfosByTag future is read with get(), which
         * blocks the caller until WorkManager answers. Token, endpoint, URLs and device info
         * travel only in the first payload. On the restart path only the prinoniaId, log URL and
         * three usage values reach the running worker, which keeps using the payload it started
         * with.
         */
        fun startLiveEngine(context: Context, accessToken: String, prinoniaId: PrinoniaId, logPresigned: String, segmentDurationInSeconds: Int, liveEngineEndpoint: String, presignedUrls: List<PresignedUrl>, buildNumber: String, deviceModel: String, osVersion: String, allowedSessionLength: Int?, allowanceUsed: Int?, usageBudget: Int?) {
            val workManager = WorkManager.getInstance(context)

            val workInfoList = workManager.getWorkInfosByTag("liveEngineWorker").get()
            // A RUNNING or ENQUEUED worker with this tag means a live engine already exists. The
            // new prinoniaId is sent to it as RestartLiveEngine instead of enqueueing a second
            // worker.
            val workInfo = workInfoList.find { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            if (workInfo != null) {
                log("--- STARTING LIVE MULTI-SESSION --- newSessionId: $prinoniaId", NoSession)
                RecordingEvents.engineCommands.emit(LiveEngineCommand.RestartLiveEngine(prinoniaId, logPresigned, allowedSessionLength, allowanceUsed, usageBudget))
            } else {
                // The tag must match the one used by the lookup above and by stopLiveEngine.
                // Otherwise a running engine would not be found or cancelled.
                val requestBuilder = OneTimeWorkRequest.Builder(LiveEngineWorker::class.java).addTag("liveEngineWorker");

                val payload = LiveEngineWorkerPayload(
                    presignedUrls, logPresigned, accessToken, prinoniaId.value, segmentDurationInSeconds, liveEngineEndpoint, buildNumber, deviceModel, osVersion, allowedSessionLength, allowanceUsed, usageBudget
                )
                // The payload is JSON, compressed by GzipBase64Codec and stored under one string
                // key. loadPayload reads the same key, trailing space included, so the two strings
                // must stay identical. Compression keeps the presigned URL list small within
                // WorkManager's cap on Data size.
                val payloadEntry = "PAYLOAD_KEY " to GzipBase64Codec.compress(Json.encodeToString(LiveEngineWorkerPayload.serializer(), payload))
                val data = workDataOf(payloadEntry)

                val workRequest = requestBuilder.setInputData(data)
                // On API 31 and later the request is expedited. If the app's expedited quota is
                // used up, WorkManager runs it as ordinary work instead of dropping it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    workRequest.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
                log("LiveEngineWorker start enqueued", CurrentSession(prinoniaId))
                workManager.enqueue(workRequest.build())
            }
        }

        /**
         * Cancelling the work sets isStopped. The wait loop at the end of doWork polls that flag
         * every second.
         */
        fun stopLiveEngine(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag("liveEngineWorker")
        }
    }

    /**
     * Set from the payload at the start of doWork and reassigned by RestartLiveEngine. It is read
     * by isCurrentPrinoniaMessage and by the startup block.
     */
    private lateinit var currentPrinoniaId: PrinoniaId

    /**
     * doWork waits on lockCondition and signalShutdown signals it. Both sides must hold this lock,
     * as Condition requires.
     */
    private val lock = ReentrantLock()
    private val lockCondition = lock.newCondition()

    /**
     * GlobalScope is not cancelled with the worker, so each launched job that must end is added to
     * jobs and cancelled after the wait. The lifecycle observer launches are not tracked.
     */
    private val coroutineScope: CoroutineScope = GlobalScope

    private val context = context

    /**
     * Set false by onLost, and back to true at start and when FilesWillStartToUpload reports a
     * reconnect. Example: Wi-Fi drops while recording, so the flag becomes false and Disconnected
     * is emitted. The next FilesWillStartToUpload sets it true and emits Reconnecting once; later
     * uploads emit nothing until another loss.
     */
    private var networkAvailable = true

    // --- checks if we manually paused recording, used to check if we still should try to reconnect
    private var isRecording = true

    /**
     * Start time per prinoniaId, in wall-clock milliseconds, passed to the stop API. A session
     * added by RestartLiveEngine gets its own entry.
     */
    private val startTimestamps = mutableMapOf<PrinoniaId, Long>()

    /**
     * Holds the periodic log upload, both collectors and each IgnorableError report. All are
     * cancelled together at the end of doWork.
     */
    private val jobs = mutableListOf<Job>()

    /**
     * Attached to the process lifecycle for as long as doWork runs.
     */
    private val lifecycleObserver = AppLifecycleObserver()

    /**
     * Holds the prinoniaId of the last session started. Each start logs the stored value before
     * overwriting it with the new one.
     */
    private val previousPrinoniaIdHolder: SessionIdStorage = SessionIdStore(context)

    /**
     * Only onLost changes state; onAvailable just logs. networkAvailable is therefore restored by
     * upload activity, not by this callback.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            log("NetworkCallback: --- Internet connection available ---", NoSession)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            log("NetworkCallback: --- Internet connection lost ---", NoSession)
            networkAvailable = false
            // A loss while paused updates networkAvailable but emits nothing, so a manually paused
            // recording shows no disconnect.
            if (isRecording) {
                RecordingEvents.connectionStates.emit(ConnectionState.Disconnected)
            }
        }
    }

    /**
     * Throws if the input has no payload entry, which fails doWork before anything starts. It
     * undoes the encoding in startLiveEngine step by step in reverse order.
     */
    private fun loadPayload(): LiveEngineWorkerPayload {
        val payloadString = inputData.getString("PAYLOAD_KEY ")!!
        val decompressed = GzipBase64Codec.decompress(payloadString)
        return Json.decodeFromString(LiveEngineWorkerPayload.serializer(), decompressed)
    }

    /**
     * Builds the pipeline, wires the listener and collectors, starts the first session under the
     * lock, then waits. The only early exit is the failure when the recording directory cannot be
     * made. Otherwise success is returned only after shutdown or cancellation.
     */
    override suspend fun doWork(): Result {
        val payload = loadPayload()
        currentPrinoniaId = PrinoniaId(payload.prinoniaId)
        log("LiveEngineWorker:doWork --- started", CurrentSession(currentPrinoniaId))

        addLifecycleObserver()

        networkAvailable = true

        // The start time is stored before the session starts, so stopApiRequestFor finds it for
        // this prinoniaId. RestartLiveEngine adds entries the same way.
        startTimestamps[currentPrinoniaId] = System.currentTimeMillis()

        // mkdir returns false both on failure and when the directory already exists, so existence
        // is checked separately. mkdir creates only the last path level.
        RecordingFilePathUtil.getRecordingDirectory(context).mkdir()
        if (!RecordingFilePathUtil.getRecordingDirectory(context).exists()) {
            RecordingEvents.engineEvents.emit(LiveEngineEvent.Error(currentPrinoniaId, PrinoniaError.FileSystemError, "root path cannot be created"))
            return Result.failure()
        }

        // setForeground turns the work into a foreground service with this notification before
        // recording begins.
        val foregroundInfo =  LiveNotifications.createForegroundNotification(context)
        setForeground(foregroundInfo)

        val appContext = applicationContext

        val recorder = WaveRecorder(context, payload.segmentDurationInSeconds)
        val liveEngine = LiveRecordingPipeline(appContext, recorder, OggConverter(), payload.accessToken, payload.presignedUrls, payload.liveEngineEndpoint)

        // prinoniaId -> chunk id passed to the stop API. An entry means the prinoniaId may get its stop
        // request once NoMoreFilesToUpload arrives for it.
        val allowStopApiRequestAfterAllFilesUploaded = ConcurrentHashMap<PrinoniaId, Int>()
        // Holds the ids whose recording has started and whose logs upload has not finished. An
        // empty set lets the worker shut down. RecordingStarted fills it and
        // removePrinoniaFromMaps empties it.
        val prinoniaIdsRunning = ConcurrentHashMap.newKeySet<PrinoniaId>()
        // remove() both yields the shouldReassemble flag and consumes it, so reassembly is
        // requested at most once per prinoniaId.
        val prinoniaIdsScheduledForBackup = ConcurrentHashMap.newKeySet<PrinoniaId>()

        // The pipeline calls this for each change, and each case forwards to the matching
        // RecordingEvents stream. The set and map updates here are what the two collectors rely
        // on.
        liveEngine.eventListener = { pipelineEvent ->
            when (pipelineEvent) {
                is PipelineEvent.RecordingStarted -> {
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Voice, "voice recording started for prinoniaId ${pipelineEvent.recordingId}"))
                    // Ids are added only here, so a session that never reports RecordingStarted is
                    // not waited for at shutdown.
                    prinoniaIdsRunning.add(pipelineEvent.recordingId)
                    RecordingEvents.recordingStatuses.emit(RecordingStatus.RecordingStarted(pipelineEvent.timestamp, pipelineEvent.inputSources))
                    log("LiveEngineWorker:LiveEngineUpdate.RecordingStarted --- voice recording started with prinoniaId: ${pipelineEvent.recordingId} ---", CurrentSession(pipelineEvent.recordingId))
                }
                is PipelineEvent.RecordingStopped -> {
                    // Storing the last chunk id arms the NoMoreFilesToUpload branch for this
                    // prinoniaId. Its stop request then waits until uploads drain.
                    allowStopApiRequestAfterAllFilesUploaded[pipelineEvent.recordingId] = pipelineEvent.lastChunkId
                    isRecording = true
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Voice, "voice recording stopped"))
                    RecordingEvents.recordingStatuses.emit(RecordingStatus.RecordingStopped)
                    log("LiveEngineWorker:LiveEngineUpdate.RecordingStopped --- voice recording stopped for prinoniaId: ${pipelineEvent.recordingId} ---", CurrentSession(pipelineEvent.recordingId))
                }
                is PipelineEvent.Error -> {
                    log("LiveEngineWorker:LiveEngineUpdate.Error --- voice recording stopped due to error --- prinoniaId: ${pipelineEvent.recordingId}, error: ${pipelineEvent.liveEngineError}", CurrentSession(pipelineEvent.recordingId))
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Error(pipelineEvent.recordingId, pipelineEvent.liveEngineError, pipelineEvent.detail))
                }
                is PipelineEvent.AmplitudeUpdated -> {
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.AmplitudeUpdated(pipelineEvent.amplitude))
                }
                is PipelineEvent.RecordingPaused -> {
                    // Pausing and paused both clear isRecording, which mutes the Disconnected and
                    // Reconnecting emissions.
                    isRecording = false
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Voice, "voice recording paused"))
                    RecordingEvents.recordingStatuses.emit(RecordingStatus.RecordingPaused(pipelineEvent.timestamp, pipelineEvent.shouldNotifyUser, pipelineEvent.shouldAutomaticallyResume, pipelineEvent.canResume, pipelineEvent.inputSources))
                }
                is PipelineEvent.RecordingResumed -> {
                    isRecording = true
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Voice, "voice recording resumed"))
                    RecordingEvents.recordingStatuses.emit(RecordingStatus.RecordingResumed(pipelineEvent.timestamp, pipelineEvent.inputSources))
                }
                is PipelineEvent.RecordingPausing -> {
                    isRecording = false
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Voice, "voice recording pausing"))
                    RecordingEvents.recordingStatuses.emit(RecordingStatus.RecordingPausing(pipelineEvent.inputSources))
                }
                is PipelineEvent.IgnorableError -> {
                    // Reported in its own tracked job, away from the listener's thread. Recording
                    // is not stopped for this kind of error.
                    jobs.add(coroutineScope.launch(Dispatchers.Default) {
                        FlutterCallbackExecutor.getInstance().reportFatalError(applicationContext, pipelineEvent.recordingId, pipelineEvent.liveEngineError, pipelineEvent.detail)
                    })
                }
                is PipelineEvent.InterruptRecording -> {
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.InterruptRecording)
                }
                is PipelineEvent.Info -> {
                    RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(pipelineEvent.infoTag, pipelineEvent.text))
                }
            }
        }

        // Flushes and uploads all logs on each tick of createPeriodicFlow. flowOn runs that work
        // on the IO dispatcher, and the returned job is tracked for cancellation.
        jobs.add(createPeriodicFlow {
            log("LiveEngineWorker:Periodically --- scheduling logs upload ---", NoSession)
            LogRecorder.flushAndUploadAll(context)
        }.flowOn(Dispatchers.IO).launchIn(coroutineScope))

        jobs.add(coroutineScope.launch(Dispatchers.Default) {
            // This collector also emits Info events into the flow it reads. Those come back here
            // and fall into the ignored branch.
            RecordingEvents.engineEvents.flow.collect {
                when (it) {
                    is UploadLogsRequestResult -> {
                        // Both outcomes yield the prinoniaId. An error is also reported as an API
                        // fatal error before the session is closed.
                        val prinoniaId = when (val workerResult = it.workerResult) {
                            is RecognitionResult.Success -> {
                                RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Engine, "upload logs API request completed successfully for prinoniaId ${workerResult.prinoniaId}, shutting down"))
                                log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- successfully uploaded logs --- prinoniaId: ${workerResult.prinoniaId}", CurrentSession(workerResult.prinoniaId))
                                workerResult.prinoniaId
                            }
                            is RecognitionResult.Error -> {
                                RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Engine, "stop API request failed for prinoniaId ${workerResult.prinoniaId}, with ${workerResult.detail}, shutting down"))
                                log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- failed to upload logs --- prinoniaId: ${workerResult.prinoniaId}", CurrentSession(workerResult.prinoniaId))

                                FlutterCallbackExecutor.getInstance().reportFatalError(applicationContext, workerResult.prinoniaId, PrinoniaError.API, workerResult.detail)
                                workerResult.prinoniaId
                            }
                        }
                        // Either outcome of the logs upload ends the session. Per prinoniaId the
                        // chain is RecordingStopped, NoMoreFilesToUpload, stop API,
                        // StopApiRequestResult, logs upload, then this.
                        EngineMode.get().markStopped(prinoniaId)

                        // Example: session A, then session B by RestartLiveEngine, gives running
                        // {A, B}. A's result leaves {B} and the worker keeps going; B's result
                        // leaves {} and the worker shuts down.
                        removePrinoniaFromMaps(allowStopApiRequestAfterAllFilesUploaded, prinoniaId, prinoniaIdsRunning)

                        // Shutdown waits until the last running prinoniaId is closed. With
                        // overlapping sessions, only the final one releases doWork().
                        if (prinoniaIdsRunning.isEmpty()) {
                            log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- there are no more prinoniaIds to close so we are going to shut down ---", CurrentSession(prinoniaId))
                            log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- acquiring lock --- isLocked: ${lock.isLocked}", CurrentSession(prinoniaId))
                            // Wakes doWork's wait. The collector then cancels its own job, so
                            // events arriving later are not handled here.
                            signalShutdown()
                            log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- lock released, cancelling message.observe scope --- isLocked: ${lock.isLocked}", CurrentSession(prinoniaId))
                            this.cancel()
                        } else {
                            log("LiveEngineWorker:LiveEngineMessage.UploadLogsRequestResult --- there are more prinoniaIds to close so we are NOT going to shut down ---", CurrentSession(prinoniaId))
                        }
                    }
                    is NoMoreFilesToUpload -> {
                        // Ignored unless RecordingStopped (or a recorder fatal) has stored a chunk
                        // id. Uploads draining for a still-recording prinoniaId therefore send no
                        // stop request.
                        if (allowStopApiRequestAfterAllFilesUploaded.containsKey(it.prinoniaId)) {
                            val message = "LiveEngineWorker:LiveEngineMessage.NoMoreFilesToUpload --- stop API request submitted for prinoniaId ${it.prinoniaId} ---"
                            RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Engine, message))
                            log(message, CurrentSession(it.prinoniaId))
                            // The chunk id is read right after containsKey. Entries are removed
                            // only in the logs-result branch of this same collector, so the entry
                            // stays until then. remove() on the reassembly set returns true only
                            // if the id was flagged.
                            stopApiRequestFor(it.prinoniaId, payload.liveEngineEndpoint, payload.accessToken, allowStopApiRequestAfterAllFilesUploaded[it.prinoniaId]!!, prinoniaIdsScheduledForBackup.remove(it.prinoniaId))
                        }
                    }
                    is FilesWillStartToUpload -> {
                        if (isNetworkUnavailable() && isRecording) {
                            networkAvailable = true
                            log("LiveEngineWorker:LiveEngineMessage.FilesWillStartToUpload --- emit reconnecting, files will start uploading", CurrentSession(it.prinoniaId))
                            RecordingEvents.connectionStates.emit(ConnectionState.Reconnecting)
                        }
                    }
                    is StopApiRequestResult -> {
                        // An error result is reported as an API fatal error, but the session still
                        // moves on to the logs step like a success.
                        val prinoniaId = when (val workerResult = it.workerResult) {
                            is RecognitionResult.Success -> {
                                RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Engine, "stop API request completed successfully for prinoniaId ${workerResult.prinoniaId}, scheduling logs for upload"))
                                log("LiveEngineWorker:LiveEngineMessage.StopApiRequestResult --- successfully sent stop API request --- prinoniaId: ${workerResult.prinoniaId}", CurrentSession(workerResult.prinoniaId))
                                workerResult.prinoniaId
                            }
                            is RecognitionResult.Error -> {
                                RecordingEvents.engineEvents.emit(LiveEngineEvent.Info(InfoTag.Engine, "stop API request failed for prinoniaId ${workerResult.prinoniaId}, with ${workerResult.detail}, scheduling logs for upload"))
                                log("LiveEngineWorker:LiveEngineMessage.StopApiRequestResult --- failed to send stop API request --- prinoniaId: ${workerResult.prinoniaId}", CurrentSession(workerResult.prinoniaId))

                                FlutterCallbackExecutor.getInstance().reportFatalError(applicationContext, workerResult.prinoniaId, PrinoniaError.API, workerResult.detail)
                                workerResult.prinoniaId
                            }
                        }

                        log("LiveEngineWorker:LiveEngineMessage.StopApiRequestResult --- scheduling logs for upload --- prinoniaId: ${prinoniaId.value}", CurrentSession(prinoniaId))
                        // This is the logs-upload step of the chain that ends in the
                        // UploadLogsRequestResult branch above.
                        LogRecorder.stopRecording(context, prinoniaId)
                    }
                    is LiveEngineEvent.Error,
                    is LiveEngineEvent.AmplitudeUpdated,
                    is LiveEngineEvent.InterruptRecording,
                    is LiveEngineEvent.Info -> Unit // ignore
                }
            }
        })

        jobs.add(coroutineScope.launch(Dispatchers.Default) {
            // Each command acts on the one pipeline this worker owns and on the sets and map
            // shared with the event collector.
            RecordingEvents.engineCommands.flow.collect {
                when (it) {
                    // Order matters. Stop requests are built while chunk files are still on disk,
                    // because stopAllRunningPrinonias reads the last chunk index from them; after
                    // DeleteAll only the ChunkState fallback would remain. Shutdown follows at
                    // once, without waiting for stop or logs results.
                    LiveEngineCommand.HardStopLiveEngine -> {
                        liveEngine.finishRecording()
                        FileUploadWorker.stopUploads(context)
                        stopAllRunningPrinonias(prinoniaIdsRunning, payload, prinoniaIdsScheduledForBackup)
                        deleteFiles(CacheCommand.DeleteAll)
                        signalShutdown()
                        this.cancel()
                    }
                    is LiveEngineCommand.StopLiveEngine -> liveEngine.finishRecording()
                    is LiveEngineCommand.RestartLiveEngine -> {
                        // A new session reuses this worker and pipeline. currentPrinoniaId now points
                        // at the new id, so isCurrentPrinoniaMessage() no longer matches the earlier
                        // one.
                        currentPrinoniaId = it.prinoniaId
                        // Stored before startRecording, so a later stop request for this id
                        // carries its start time rather than 0.
                        startTimestamps[currentPrinoniaId] = System.currentTimeMillis()
                        EngineMode.get().setPrinoniaId(it.prinoniaId)
                        LogRecorder.startRecording(context, payload.buildNumber, payload.deviceModel, payload.osVersion, it.prinoniaId, it.logUrl, it.allowedSessionLength, it.allowanceUsed, it.usageBudget)
                        log("--- ONGOING SESSION --- previousPrinoniaId: ${previousPrinoniaIdHolder.loadSessionId()}", CurrentSession(it.prinoniaId))
                        previousPrinoniaIdHolder.saveSessionId(it.prinoniaId)
                        liveEngine.startRecording(it.prinoniaId)
                    }
                    is LiveEngineCommand.HandleFatalError -> {
                        log("LiveEngineWorker:LiveEngineActions.HandleFatalError --- fatal received --- ", CurrentSession(it.prinoniaId))
                        // Every fatal error is reported first. That includes Microphone, which
                        // otherwise does nothing.
                        FlutterCallbackExecutor.getInstance().reportFatalError(applicationContext, it.prinoniaId, it.error, it.detail)
                        when (it.error) {
                            PrinoniaError.API -> {
                                // Recording is finished only if the failing prinoniaId is the one
                                // recording. An older session's failure leaves the current
                                // recording running.
                                if (isCurrentPrinoniaMessage(it)) {
                                    liveEngine.finishRecording()
                                    log("LiveEngineWorker:LiveEngineActions.HandleFatalError --- liveEngine Stopped for Uploader Fatal in current session --- ", CurrentSession(it.prinoniaId))
                                }
                                // Read before the delete below, because getLastChunkIndex would
                                // find no files afterwards. The stop request is then sent at once
                                // with that index instead of waiting for uploads.
                                val lastChunkId = RecordingFilePathUtil.getLastChunkIndex(context, it.prinoniaId)
                                deleteFiles(CacheCommand.DeleteAllForPrinoniaId(it.prinoniaId))
                                // Null means no chunk files are left, e.g. an earlier fatal error for
                                // the same prinoniaId deleted them and sent its stop request.
                                if (lastChunkId != null) stopPrinoniaAfterError(it, payload, lastChunkId, prinoniaIdsScheduledForBackup)
                            }
                            PrinoniaError.FileSystemError, PrinoniaError.AudioRecorder, PrinoniaError.Encoding -> {
                                // Uploads are halted before the last chunk is removed, and
                                // restarted at the end of this branch for whatever remains.
                                FileUploadWorker.stopUploads(context)
                                log("LiveEngineWorker:LiveEngineActions.HandleFatalError --- Uploader Stopped for WaveRecorder Fatal ---", CurrentSession(it.prinoniaId))
                                liveEngine.finishRecording()
                                log("LiveEngineWorker:LiveEngineActions.HandleFatalError --- liveEngine Stopped for WaveRecorder Fatal ---", CurrentSession(it.prinoniaId))
                                val lastChunkId = RecordingFilePathUtil.getLastChunkIndex(context, it.prinoniaId)
                                // Null means no chunk files for this prinoniaId, so nothing is
                                // deleted and no stop request is sent here.
                                if (lastChunkId != null) {
                                    // Example: chunks 3 to 7 on disk give lastChunkId 7. If
                                    // deleting the last saved chunk leaves 3 to 6, then 3 is
                                    // stored and the stop request waits for NoMoreFilesToUpload
                                    // with 3. With only chunk 7, nothing remains, so the stop
                                    // request goes out now with 7.
                                    deleteLastChunkFor(it.prinoniaId)
                                    val firstChunkId = RecordingFilePathUtil.getFirstChunkIndex(context, it.prinoniaId)
                                    if (hasRemainingChunks(firstChunkId)) {
                                        allowStopApiRequestAfterAllFilesUploaded[it.prinoniaId] = firstChunkId!!
                                    } else {
                                        stopPrinoniaAfterError(it, payload, lastChunkId, prinoniaIdsScheduledForBackup)
                                    }
                                }
                                log("LiveEngineWorker:LiveEngineActions.HandleFatalError --- starting the uploader for any pending uploads ---", CurrentSession(it.prinoniaId))
                                // Restarts the uploader stopped above, so chunks still on disk for
                                // this prinoniaId are sent.
                                FileUploadWorker.ensureUploadScheduled(context, payload.accessToken, payload.liveEngineEndpoint, it.prinoniaId)
                            }
                            PrinoniaError.Microphone -> Unit // no-op
                        }
                    }
                    is LiveEngineCommand.PauseLiveEngine -> liveEngine.pauseRecording()
                    is LiveEngineCommand.ResumeLiveEngine -> liveEngine.resumeRecording()
                    is LiveEngineCommand.ChangeInputSource -> liveEngine.changeInputSource(it.inputId)
                    is LiveEngineCommand.ScheduleReassemblyFor -> prinoniaIdsScheduledForBackup.add(it.prinoniaId)
                }
            }
        })

        log("LiveEngineWorker:doWork --- acquiring lock --- isLocked: ${lock.isLocked}", NoSession)
        // The whole startup runs under the lock. A signalShutdown raised by a collector during
        // startup blocks on the lock until await() releases it, and its signal is then received.
        lock.withLock {
            log("LiveEngineWorker:doWork --- acquired lock --- isLocked: ${lock.isLocked}", NoSession)
            EngineMode.get().setPrinoniaId(currentPrinoniaId)
            LogRecorder.startRecording(context, payload.buildNumber, payload.deviceModel, payload.osVersion, currentPrinoniaId, payload.logPresigned, payload.allowedSessionLength, payload.allowanceUsed, payload.usageBudget)
            log("--- NEW SESSION --- previousPrinoniaId: ${previousPrinoniaIdHolder.loadSessionId()}", CurrentSession(currentPrinoniaId))
            previousPrinoniaIdHolder.saveSessionId(currentPrinoniaId)
            liveEngine.start(currentPrinoniaId)
            // Registered only after the session starts; it is unregistered after the wait ends.
            registerNetworkCallback()

            log("LiveEngineWorker:doWork --- awaiting condition signal --- isLocked: ${lock.isLocked}", NoSession)
            // Blocks this worker's thread until signalShutdown() calls signalAll(). await()
            // releases the lock while it waits, which lets signalShutdown() acquire it. Until then
            // doWork() does not return, so the work stays RUNNING and startLiveEngine() sends
            // later sessions to this instance. Cancelling the work (stopLiveEngine) ends the wait
            // within a second and stops the recording; either way the releases below run.
            while (!lockCondition.await(1, TimeUnit.SECONDS) && !isStopped) Unit
            // A signalled shutdown skips this line; only cancellation finishes the recording here.
            if (isStopped) liveEngine.finishRecording()
            log("LiveEngineWorker:doWork --- condition signal received, releasing lock --- isLocked: ${lock.isLocked}", NoSession)
        }
        log("LiveEngineWorker:doWork --- lock released, finishing job --- isLocked: ${lock.isLocked}", NoSession)
        // Teardown runs in this order: network callback, presigned URLs, Shutdown reason, then all
        // tracked jobs. The collectors therefore stop only after Shutdown is emitted. Removing the
        // observer is launched on Main and not awaited.
        unregisterNetworkCallback()
        liveEngine.clearPresignedUrls()
        RecordingEvents.shutdownReasons.emit(ShutdownReason.Shutdown)
        jobs.forEach {
            it.cancel()
        }
        removeLifecycleObserver()

        return Result.success()
    }

    /**
     * Drops the prinoniaId from the stop-gating map and the running set. startTimestamps and the
     * reassembly set keep any entry for it.
     */
    private fun removePrinoniaFromMaps(
        prinoniaIdVoiceRecordingStoppedWithLastChunkMap: MutableMap<PrinoniaId, Int>,
        prinoniaId: PrinoniaId,
        prinoniaIdsRunning: MutableSet<PrinoniaId>
    ) {
        log("LiveEngineWorker --- remove prinoniaId: $prinoniaId from local maps", CurrentSession(prinoniaId))
        prinoniaIdVoiceRecordingStoppedWithLastChunkMap.remove(prinoniaId)
        prinoniaIdsRunning.remove(prinoniaId)
    }

    /**
     * Sends a stop request for each running prinoniaId at once, without waiting for uploads. Only
     * HardStopLiveEngine calls it.
     */
    private fun stopAllRunningPrinonias(
        prinoniaIdsRunning: MutableSet<PrinoniaId>,
        payload: LiveEngineWorkerPayload,
        prinoniaIdsScheduledForBackup: MutableSet<PrinoniaId>
    ) {
        log("LiveEngineWorker:LiveEngineActions --- stopping all running trints --- prinoniaId: ${prinoniaIdsRunning.joinToString()}", NoSession)
        prinoniaIdsRunning.forEach { prinoniaId ->
            // Once every chunk is uploaded none is left on disk; the recorder's chunk number then
            // tells the last one, as getLastChunkIndex would for the chunk being recorded.
            val lastChunkId = RecordingFilePathUtil.getLastChunkIndex(context, prinoniaId) ?: (ChunkState.chunkId() - 1).coerceAtLeast(0)
            stopApiRequestFor(prinoniaId, payload.liveEngineEndpoint, payload.accessToken, lastChunkId, prinoniaIdsScheduledForBackup.remove(prinoniaId))
        }
    }

    private fun stopPrinoniaAfterError(
        message: LiveEngineCommand.HandleFatalError,
        payload: LiveEngineWorkerPayload,
        lastSentChunk: Int,
        prinoniaIdsScheduledForBackup: MutableSet<PrinoniaId>
    ) {
        // Sends the failing prinoniaId's stop request with the given chunk index and consumes its
        // reassembly flag.
        stopApiRequestFor(message.prinoniaId, payload.liveEngineEndpoint, payload.accessToken, lastSentChunk, prinoniaIdsScheduledForBackup.remove(message.prinoniaId))
    }

    private fun deleteLastChunkFor(prinoniaId: PrinoniaId) {
        deleteFiles(CacheCommand.DeleteLastChunkForPrinoniaId(prinoniaId))
    }

    /**
     * A null first index means no chunk files remain for the prinoniaId.
     */
    private fun hasRemainingChunks(firstRemainingChunkId: Int?): Boolean {
        return firstRemainingChunkId != null
    }

    /**
     * Maps each CacheCommand case to one RecordingFilePathUtil call.
     */
    private fun deleteFiles(deleteFilesStrategy: CacheCommand) {
        when (deleteFilesStrategy) {
            is CacheCommand.DeleteAllForPrinoniaId -> { RecordingFilePathUtil.deleteAllChunksFor(context, deleteFilesStrategy.prinoniaId) }
            is CacheCommand.DeleteAll -> { RecordingFilePathUtil.deleteAll(context) }
            is CacheCommand.DeleteLastChunkForPrinoniaId -> { RecordingFilePathUtil.deleteLastSavedChunkFor(context, deleteFilesStrategy.prinoniaId) }
        }
    }

    private fun addLifecycleObserver() {
        // Lifecycle observers must be added and removed on the main thread, hence the Main
        // dispatch. The launch returns before the observer is attached.
        coroutineScope.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    private fun removeLifecycleObserver() {
        coroutineScope.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        }
    }

    private fun stopApiRequestFor(prinoniaId: PrinoniaId, liveEngineEndpoint: String, accessToken: String, lastChunkId: Int, shouldReassemble: Boolean) {
        log("LiveEngineWorker:stopApiRequestFor --- stop api request for prinoniaId: $prinoniaId", CurrentSession(prinoniaId))
        // Looks up the session's start time; a missing entry is logged. The request itself is
        // handed to StopApiRequestWorker.
        val startLiveTimeStamp = startTimestamps[prinoniaId]
        if (startLiveTimeStamp == null) {
            log("LiveEngineWorker:stopApiRequestFor --- start live timeStamp is null for $prinoniaId which should never happen", CurrentSession(prinoniaId))
        }
        // A prinoniaId with no recorded start time is sent 0.
        StopApiRequestWorker.stop(context, liveEngineEndpoint, accessToken, prinoniaId, lastChunkId, startLiveTimeStamp ?: 0, shouldReassemble)
    }

    private fun isCurrentPrinoniaMessage(message: LiveEngineCommand.HandleFatalError): Boolean {
        // True only for the prinoniaId currently recording. After RestartLiveEngine, fatal errors
        // for earlier ids return false.
        return message.prinoniaId == currentPrinoniaId
    }

    private fun isNetworkUnavailable() = !networkAvailable

    private fun signalShutdown() {
        log("LiveEngineWorker --- unlock and allow service to die, before entering lock", NoSession)
        // Condition.signalAll requires holding the lock. This call therefore waits while doWork
        // holds the lock outside await, as during startup, and returns once every waiter has been
        // woken.
        lock.withLock {
            log("LiveEngineWorker --- unlock and allow service to die, signal all, unlock!", NoSession)
            lockCondition.signalAll()
        }
    }

    private fun unregisterNetworkCallback() {
        // Called once, after the wait. doWork returns before this point only on the directory
        // failure, which happens before registration.
        context.getConnectivityManager().unregisterNetworkCallback(networkCallback)
    }

    private fun registerNetworkCallback() {
        // Matches networks that have internet capability over Wi-Fi or cellular. Callbacks fire
        // per matching network, so losing one network while another stays up still triggers
        // onLost.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        context.getConnectivityManager().registerNetworkCallback(request, networkCallback)
    }
}
