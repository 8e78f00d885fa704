/*
 * Bridges Flutter to a bound Android service that records audio. Commands arrive on the
 * "offline_audio_recorder" method channel. startRecording stores the file id, checks whether the
 * microphone is already in use, and binds the service. The connection callback then starts
 * recording with that id and an event callback. Every RecorderEvent the service reports goes to
 * Flutter through a RecorderEventStreamHandler on the events channel. Pause, resume, input and
 * notification commands reach the service only while it is connected. Stopping, or losing the
 * activity, unbinds from the service.
 */
package com.prinonia.plugin.offline_audio_recorder

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.audio.AudioUseChecker
import app.audioinput.AudioInputUtils.toResultMap
import app.audioinput.ErrorCode
import app.audioinput.InputResult
import app.audioinput.RecorderEventStreamHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class OfflineAudioRecorderPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Created in onAttachedToEngine, so dispatching an event before the engine attaches throws on
     * this uninitialized lateinit.
     */
    private lateinit var streamHandlerVoiceRecorderEvents: RecorderEventStreamHandler
    private lateinit var applicationContext: Context
    private lateinit var microphoneInUse: AudioUseChecker
    private var activity: Activity? = null
    /**
     * Set when the service connects and cleared when it disconnects; while null, the forwarding
     * commands do nothing but still report success.
     */
    private var service: OfflineAudioRecorderBoundService? = null
    /**
     * Tracks whether unbindService may be called; it becomes true only in onServiceConnected, not
     * when binding is requested.
     */
    private var bound: Boolean = false
    /**
     * Written by startRecording before binding and read by onServiceConnected, so it must be set
     * before the connection completes.
     */
    private lateinit var fileId: String

    /**
     * Maps each event subtype onto the matching stream-handler call; Error is sent as its error
     * code's name plus the detail text.
     */
    private fun dispatchUpdate(update: RecorderEvent) {
        when(update) {
            is RecorderEvent.Error -> streamHandlerVoiceRecorderEvents.sendError(update.error.name, update.detail)
            is RecorderEvent.Recording -> streamHandlerVoiceRecorderEvents.sendRecording(update.timestamp, update.inputSourcesListJson)
            is RecorderEvent.Stopped -> streamHandlerVoiceRecorderEvents.sendStopped(update.filePath)
            is RecorderEvent.Paused -> streamHandlerVoiceRecorderEvents.sendPaused(
                update.timestamp,
                update.inputSourcesListJson,
                update.canResume,
                update.shouldAutomaticallyResume,
                update.shouldNotifyUser
            )
            is RecorderEvent.Interrupted -> streamHandlerVoiceRecorderEvents.sendInterrupted(
                update.timestamp,
                update.inputSourcesListJson,
                update.shouldAutomaticallyResume,
                update.shouldNotifyUser
            )
            is RecorderEvent.Resumed ->  streamHandlerVoiceRecorderEvents.sendResumed(
                update.timestamp,
                update.inputSourcesListJson,
            )
            is RecorderEvent.InterruptionReleased -> streamHandlerVoiceRecorderEvents.sendInterruptionReleased(
                update.timestamp,
                update.inputSourcesListJson,
                update.shouldAutomaticallyResume
            )
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, ibinder: IBinder) {
            // The cast only succeeds when the service runs in this process and returns its
            // LocalBinder.
            val binder = ibinder as OfflineAudioRecorderBoundService.LocalBinder
            service = binder.getService()
            bound = true
            // Recording begins here, after the connection completes, so the startRecording call
            // has already answered Flutter by this point.
            this@OfflineAudioRecorderPlugin.service?.startRecording(fileId, eventHandler)
        }

        // Android calls this when the connection to a running service is lost, after which
        // forwarded commands become no-ops.
        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
            service = null
        }
    }
    /**
     * Passed to the service in startRecording, so the service's events reach Flutter through
     * dispatchUpdate.
     */
    private val eventHandler: (RecorderEvent) -> Unit = {
        dispatchUpdate(it)
    }

    /**
     * A busy microphone is reported as an Error event on the stream rather than as a failed method
     * call.
     */
    private fun onMicrophoneInUse() {
        this.eventHandler.invoke(
            RecorderEvent.Error(
                error = ErrorCode.MicInUse,
                detail = "Microphone in use."
            )
        )
    }

    /**
     * Must run before any method call, because every lateinit field used by the handlers is set
     * here.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        streamHandlerVoiceRecorderEvents = RecorderEventStreamHandler()
        applicationContext = flutterPluginBinding.applicationContext
        microphoneInUse = AudioUseChecker(applicationContext)
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger, "offline_audio_recorder"
        )
        channel.setMethodCallHandler(this)
        EventChannel(
            flutterPluginBinding.binaryMessenger, "offline_audio_recorder/events/result"
        ).setStreamHandler(streamHandlerVoiceRecorderEvents)
    }

    /**
     * The activity is needed for binding the service and for the storage path.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
    }

    /**
     * Losing the activity therefore ends the connection to the service.
     */
    override fun onDetachedFromActivity() {
        unbindFromService()
        activity = null
    }

    /**
     * Leaves the activity reference and the binding unchanged across a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Does nothing if no activity is attached. BIND_AUTO_CREATE creates the service if it is not
     * already running.
     */
    private fun bindToService() {
        activity?.let {
            it.bindService(
                Intent(it.applicationContext, OfflineAudioRecorderBoundService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * Unbinds from the [OfflineAudioRecorderBoundService] if currently bound.
     */
    private fun unbindFromService() {
        // Unbinding a connection that is not registered throws on Android, so this guard skips the
        // call when not bound.
        if (bound) {
            activity?.unbindService(serviceConnection)
            bound = false
        }
    }

    private fun getRootFolderPath(result: MethodChannel.Result) {
        // Throws if called while no activity is attached.
        result.success(RecordingFiles.helper.getStoragePath(activity!!))
    }

    private fun pauseRecording(result: MethodChannel.Result) {
        service?.pauseRecording()
        result.success(null)
    }

    private fun resumeRecording(result: MethodChannel.Result) {
        service?.resumeRecording()
        result.success(null)
    }

    /**
     * Stopping is done only by unbinding; no stop method is called on the service here.
     */
    private fun stopRecording(result: MethodChannel.Result) {
        unbindFromService()
        result.success(null)
    }

    private fun changeInputSource(result: Result, call: MethodCall) {
        // Stays null when inputId is missing, when the service is not connected, or when
        // selectInput throws; the null still goes through toResultMap.
        var input: InputResult? = null
        try {
            val inputId = call.argument<String>("inputId")
            if (inputId != null) {
                input = service?.selectInput(inputId)
            }
        } catch (e: Throwable) {
            // On failure the input stays null and is still reported.
        }
        result.success(input.toResultMap())
    }

    private fun scheduleNotification(result: Result, call: MethodCall) {
        // A missing title or body makes the !! throw. runCatching turns that into the invalidArgs
        // error instead of a crash.
        runCatching {
            ScheduleNotificationParams(
                title = call.argument<String>("notificationTitle")!!,
                body = call.argument<String>("notificationBody")!!
            )
        }.onSuccess { params ->
            service?.showNotification(params.title, params.body)
            result.success(null)
        }.onFailure {
            result.error(
                "invalidArgs",
                "1 or more of your arguments are invalid for `scheduleNotification`",
                "arguments: ${call.arguments}"
            )
        }
    }

    private fun startRecording(
        result: Result,
        call: MethodCall,
    ) {
        runCatching {
            // A missing fileId throws here, so onFailure answers with invalidArgs and nothing is
            // bound.
            call.argument<String>("fileId")!!
        }.onSuccess { id ->
            fileId = id
            // Chooses between the two branches depending on whether the microphone is currently in
            // use.
            microphoneInUse.runByAudioUse(
                inUse = {
                    onMicrophoneInUse()
                },
                notInUse = {
                    bindToService()
                }

            )
            // Success is returned right away in both branches; a busy microphone shows up only as
            // an event.
            result.success(null)
        }.onFailure {
            result.error(
                "invalidArgs",
                "1 or more of your arguments are invalid for `startRecording`",
                "arguments: ${call.arguments}"
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A method name not listed here gets no reply on the result.
        when (call.method) {
            // Commands
            "pauseRecording" -> pauseRecording(result)
            "stopRecording" -> stopRecording(result)
            "getRootFolderPath" -> getRootFolderPath(result)
            "scheduleNotification" -> scheduleNotification(result, call)
            "startRecording" -> startRecording(result, call)
            "changeInputSource" -> changeInputSource(result, call)
            "resumeRecording" -> resumeRecording(result)
        }
    }

    /**
     * Groups the two required notification strings so that both are read before anything is shown.
     */
    private data class ScheduleNotificationParams(
        val title: String,
        val body: String
    )

}
