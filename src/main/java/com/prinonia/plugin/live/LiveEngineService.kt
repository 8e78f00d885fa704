/*
 * Manages one live recording engine session. start() decodes a JSON start payload, registers the
 * session in activeSessions and launches LiveEngineWorker. It then starts four collector
 * coroutines in scope that turn RecordingEvents' engine events, recording statuses, shutdown
 * reasons and connection states into LiveEngineUpdate calls to onUpdate. Pause, resume, stop, hard
 * stop, input change and reassembly requests go out as LiveEngineCommand emissions on
 * RecordingEvents.engineCommands. The private state field is shared by these methods and the
 * collectors, and start() must run before publishPauseEvent, publishResumeEvent or stop() reach
 * the lateinit fields.
 */
package com.prinonia.plugin.live

import app.audio.EngineState
import sessions.ActiveSessions
import sessions.SessionStart
import app.session.PrinoniaId
import android.content.Context
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import com.prinonia.plugin.live.uploads.FileUploadWorker
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Connects one live engine session to RecordingEvents. Commands are emitted on engineCommands, and
 * the event streams are collected in scope and passed to onUpdate as LiveEngineUpdate values.
 */
class LiveEngineService(
    private val activeSessions: ActiveSessions,
    private val scope: CoroutineScope,
    private val onUpdate: (LiveEngineUpdate) -> Unit
) {
    /**
     * Holds the collector coroutines launched by start(). Iteration over a CopyOnWriteArrayList
     * works on a snapshot, so the shutdown collector can cancel every job while others are still
     * being added or cleared.
     */
    private val jobs = CopyOnWriteArrayList<Job>()
    /**
     * Starts as Unknown, so isRunning() is false and stop() is ignored until start() sets Started.
     */
    private var state: EngineState = EngineState.Unknown
    /**
     * Set only by start(); accessToken and liveEngineEndpoint below are kept so stop() can pass
     * them to FileUploadWorker.
     */
    lateinit var prinoniaId: PrinoniaId
    lateinit var accessToken: String
    lateinit var liveEngineEndpoint: String

    fun isRunning(): Boolean {
        // prinoniaId is lateinit, so this check keeps stop() from reading it before the first start()
        // and throwing UninitializedPropertyAccessException.
        return (state == EngineState.Started || state == EngineState.Paused) && this::prinoniaId.isInitialized
    }

    /**
     * Forwarded as a command without any state check, so it is emitted even when no session is
     * running.
     */
    fun sendInputSourceChange(inputId: String) {
        RecordingEvents.engineCommands.emit(LiveEngineCommand.ChangeInputSource(inputId))
    }

    fun getSessions() = activeSessions.all()

    /**
     * Unlike stop(), this never reads prinoniaId and has no isRunning() guard, so it can be called
     * before any start(); the log uses NoSession for that reason.
     */
    fun hardStop() {
        LogRecorder.log(
            "LiveEngineService: --- hard stop live engine ---",
            SessionState.NoSession
        )

        // State becomes Stopped before the command is emitted.
        state = EngineState.Stopped
        RecordingEvents.engineCommands.emit(LiveEngineCommand.HardStopLiveEngine)
    }

    fun publishPauseEvent() {
        // This needs a prior start(), because reading the lateinit prinoniaId before then throws.
        RecordingEvents.engineCommands.emit(LiveEngineCommand.PauseLiveEngine(this.prinoniaId))
    }

    /**
     * Like pause, this needs a prior start(). It does not change state itself; state becomes
     * Started again only when a RecordingResumed status arrives.
     */
    fun publishResumeEvent() {
        RecordingEvents.engineCommands.emit(LiveEngineCommand.ResumeLiveEngine(this.prinoniaId))
    }

    /**
     * Uses the given id rather than the current prinoniaId, so reassembly can be scheduled for any
     * session, including one that is not running.
     */
    fun scheduleReassembly(prinoniaId: PrinoniaId) {
        LogRecorder.log(
            "LiveEngineService --- reassembly scheduled --- prinoniaId: $prinoniaId",
            SessionState.CurrentSession(prinoniaId)
        )
        RecordingEvents.engineCommands.emit(LiveEngineCommand.ScheduleReassemblyFor(prinoniaId))
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun start(
        context: Context,
        accessToken: String,
        prinoniaIdAndPresignedUrlsJson: String,
        segmentDurationInSeconds: Int,
        liveEngineEndpoint: String,
        buildNumber: String,
        deviceModel: String,
        osVersion: String
    ) {
        // Only Started blocks a restart. Paused, Stopped or Unknown fall through, so a start()
        // while paused replaces prinoniaId and relaunches the collectors. The log can read
        // prinoniaId here because state only becomes Started after it is assigned.
        if (state == EngineState.Started) {
            LogRecorder.log(
                "Live engine has already started, ignoring request",
                SessionState.CurrentSession(this.prinoniaId)
            )
            return
        }

        // A malformed payload throws here, before any field, session entry or state is changed.
        val prinoniaIdAndPresignedUrls = Json.decodeFromString<StartLiveRequestResponse>(prinoniaIdAndPresignedUrlsJson)

        // accessToken and liveEngineEndpoint are assigned before prinoniaId, so once isRunning() sees
        // prinoniaId initialized, stop() can read these lateinit fields too.
        this.accessToken = accessToken
        this.liveEngineEndpoint = liveEngineEndpoint

        this.prinoniaId = PrinoniaId(prinoniaIdAndPresignedUrls.prinoniaId)
        // The session is recorded with its segment duration so getSessions() can list it until a
        // StopApiRequestResult removes it.
        activeSessions.add(prinoniaId, SessionStart(segmentDurationInSeconds))

        LogRecorder.log(
            "LiveEngineService: --- start live engine ---",
            SessionState.CurrentSession(this.prinoniaId)
        )

        state = EngineState.Started

        // The allowance block is optional; when it is absent, all three allowance arguments passed
        // to the worker are null.
        val mobileLiveAllowance = prinoniaIdAndPresignedUrls.mobileLiveAllowance
        LiveEngineWorker.startLiveEngine(
            context = context,
            accessToken = accessToken,
            prinoniaId = this.prinoniaId,
            logPresigned = prinoniaIdAndPresignedUrls.logPresigned,
            segmentDurationInSeconds = segmentDurationInSeconds,
            liveEngineEndpoint = liveEngineEndpoint,
            presignedUrls = prinoniaIdAndPresignedUrls.data,
            buildNumber = buildNumber,
            deviceModel = deviceModel,
            osVersion = osVersion,
            allowedSessionLength = mobileLiveAllowance?.allowedSessionLength,
            allowanceUsed = mobileLiveAllowance?.allowanceUsed,
            usageBudget = mobileLiveAllowance?.usageBudget
        )

        // Cancels the collectors from any earlier start() so a restart does not leave duplicate
        // subscribers delivering each event twice.
        jobs.forEach { job -> job.cancel() }
        jobs.clear()
            jobs.add(scope.launch(Dispatchers.Default) {
                // Local to this collector, keyed by tag name, so a newer text for a tag replaces
                // the older one instead of adding a line.
                val infoByTag = mutableMapOf<String, String>()

                RecordingEvents.engineEvents.flow.collect { event ->
                    when (event) {
                        is LiveEngineEvent.Info -> {
                            infoByTag[event.infoTag.name] = event.text
                            // mutableMapOf keeps insertion order. For example, tag A "x" then B
                            // "y" gives "y\nx"; a later A "z" keeps A's slot, giving "y\nz".
                            // Newest tags are listed first.
                            val text = infoByTag.values.toList().reversed().joinToString("\n")
                            onUpdate(LiveEngineUpdate.Info(text))
                        }
                        is LiveEngineEvent.UploadLogsRequestResult -> {}
                        is LiveEngineEvent.StopApiRequestResult -> {
                            // This removes the session named in the worker result, which may
                            // differ from the current prinoniaId.
                            activeSessions.remove(event.workerResult.prinoniaId)
                        }
                        is LiveEngineEvent.Error -> {
                            LogRecorder.log(
                                "LiveEngineService:LiveEngineMessage.Error --- requesting hard stop --- error: ${event.error}, detail: ${event.detail}",
                                SessionState.CurrentSession(event.prinoniaId)
                            )

                            // Only an error for the current session produces an Error update and
                            // moves state to Stopped; errors for other sessions are only logged.
                            if (event.prinoniaId == prinoniaId) {
                                onUpdate(
                                    LiveEngineUpdate.Error(
                                        prinoniaId = event.prinoniaId,
                                        error = event.error,
                                        errorMessage = event.detail
                                    )
                                )
                                state = EngineState.Stopped
                            }

                            // The fatal-error command is emitted for every error, whichever
                            // session it names.
                            RecordingEvents.engineCommands.emit(
                                LiveEngineCommand.HandleFatalError(
                                    event.prinoniaId,
                                    event.error,
                                    event.detail
                                )
                            )
                        }
                        is LiveEngineEvent.AmplitudeUpdated -> onUpdate(LiveEngineUpdate.Amplitude(event.amplitude))
                        is LiveEngineEvent.InterruptRecording -> onUpdate(LiveEngineUpdate.InterruptRecording)
                        is LiveEngineEvent.NoMoreFilesToUpload -> {}
                        is LiveEngineEvent.FilesWillStartToUpload -> {}
                    }
                }
            })

            jobs.add(scope.launch(Dispatchers.Default) {
                RecordingEvents.recordingStatuses.flow.collect { status ->
                    when (status) {
                        is RecordingStatus.RecordingStarted -> {
                            onUpdate(
                                LiveEngineUpdate.RecordingStarted(
                                    status.timestamp,
                                    status.inputSources
                                )
                            )
                        }

                        is RecordingStatus.RecordingStopped -> {
                            onUpdate(LiveEngineUpdate.RecordingStopped)
                        }

                        is RecordingStatus.RecordingPaused -> {
                            // Paused still counts as running in isRunning(), so stop() keeps
                            // working while recording is paused.
                            state = EngineState.Paused
                            onUpdate(
                                LiveEngineUpdate.RecordingPaused(
                                    status.timestamp,
                                    status.shouldNotifyUser,
                                    status.shouldAutomaticallyResume,
                                    status.canResume,
                                    status.inputSources
                                )
                            )
                        }

                        is RecordingStatus.RecordingResumed -> {
                            // This puts state back to Started, which also makes a following
                            // start() call be ignored again.
                            state = EngineState.Started
                            onUpdate(
                                LiveEngineUpdate.RecordingResumed(
                                    status.timestamp,
                                    status.inputSources
                                )
                            )
                        }

                        is RecordingStatus.RecordingPausing -> onUpdate(
                            LiveEngineUpdate.RecordingPausing(status.inputSources)
                        )
                    }
                }
            })

            jobs.add(scope.launch(Dispatchers.Default) {
                // Only the Shutdown reason is handled; it ends every collector this service
                // launched.
                RecordingEvents.shutdownReasons.flow.collect { action ->
                    when (action) {
                        is ShutdownReason.Shutdown -> {
                            LogRecorder.log(
                                "LiveEngineService:ShutdownActions.Shutdown --- LiveEngineStopped ---",
                                SessionState.CurrentSession(prinoniaId)
                            )

                            LogRecorder.log(
                                "LiveEngineService:ShutdownActions.Shutdown --- Shutting down all live engine service jobs ---",
                                SessionState.CurrentSession(prinoniaId)
                            )
                            // Cancels every job, this one included. The list is not cleared here;
                            // the next start() clears it.
                            jobs.forEach { job -> job.cancel() }
                            // Cancels the scope of this collecting coroutine
                            cancel()
                        }
                    }
                }
            })

            jobs.add(scope.launch(Dispatchers.Default) {
                // Only Reconnecting and Disconnected states map to updates; the caller learns
                // nothing else about the connection from this collector.
                RecordingEvents.connectionStates.flow.collect { status ->
                    when (status) {
                        is ConnectionState.Reconnecting -> {
                            onUpdate(LiveEngineUpdate.NetworkReconnecting)
                        }

                        is ConnectionState.Disconnected -> {
                            onUpdate(LiveEngineUpdate.NetworkOffline)
                        }
                    }
                }
            })
    }

    fun stop(context: Context) {
        // Guards against Unknown and Stopped states and against a missing prinoniaId, so a second
        // stop() after the first is logged and ignored.
        if (!isRunning()) {
            LogRecorder.log(
                "LiveEngineService: --- Attempting to stop a Live engine is in ${state.name} state, ignoring request ---",
                SessionState.NoSession
            )

            return
        }

        LogRecorder.log(
            "LiveEngineService: --- stopping live engine ---",
            SessionState.CurrentSession(prinoniaId)
        )

        // The stop command is posted and an upload run is ensured, so the last chunks still upload,
        // before the state changes. The state becomes Stopped only after both calls return.
        RecordingEvents.engineCommands.emit(LiveEngineCommand.StopLiveEngine(prinoniaId))
        // Uses the token and endpoint saved by the latest start(), not values passed to stop().
        FileUploadWorker.ensureUploadScheduled(context, accessToken, liveEngineEndpoint, prinoniaId)
        state = EngineState.Stopped
    }
}
