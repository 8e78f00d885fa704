/*
 * Bridges a Flutter app to the Android live recording engine. Method calls on the "live" channel
 * are parsed into small parameter objects and passed to LiveEngineService. Engine updates come
 * back through updateListener into dispatchUpdate, which sends them to Flutter on "live/events"
 * for state or "live/amplitude" for levels. onAttachedToEngine must run before anything else,
 * since it sets every lateinit field; an earlier call would throw
 * UninitializedPropertyAccessException. Detaching from the engine only clears the channel
 * handlers, while detaching from the activity stops the service.
 */
package com.prinonia.plugin.live

import kotlinx.coroutines.GlobalScope
import android.content.Context
import app.audio.AmplitudeStreamHandler
import app.audio.CallbackHandleStore
import app.audio.RecordingStateStreamHandler
import app.audio.AudioUseChecker
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import session.SessionLengthsMapper
import sessions.ActiveSessions
import app.session.PrinoniaId

/**
 * Acts as the Flutter plugin, the method call handler and the activity listener, so one instance
 * owns the channels, the service and the microphone checker.
 */
class LiveEnginePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Work the service launches on GlobalScope is not tied to this plugin, so detaching does not
   * cancel it.
   */
  private val scope = GlobalScope

  private lateinit var liveEngineService: LiveEngineService

  // Flutter => Android calls
  private lateinit var methodChannel: MethodChannel

  // Android => Flutter events
  private lateinit var eventChannel: EventChannel
  private lateinit var amplitudeEventChannel: EventChannel
  private lateinit var context: Context
  private lateinit var eventChannelStreamHandler: RecordingStateStreamHandler
  private lateinit var amplitudeEventChannelStreamHandler: AmplitudeStreamHandler
  private lateinit var microphoneInUse: AudioUseChecker
  /**
   * Handed to LiveEngineService at construction, so every engine update reaches dispatchUpdate on
   * this instance.
   */
  private val updateListener: (LiveEngineUpdate) -> Unit = { update ->
    dispatchUpdate(update)
  }

  /**
   * Both stream handlers are created before the service, so updateListener already has targets
   * when the service first emits.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "live")
    methodChannel.setMethodCallHandler(this)

    eventChannelStreamHandler = RecordingStateStreamHandler()
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "live/events")
    eventChannel.setStreamHandler(eventChannelStreamHandler)

    amplitudeEventChannelStreamHandler = AmplitudeStreamHandler()
    amplitudeEventChannel =
        EventChannel(flutterPluginBinding.binaryMessenger, "live/amplitude")
    amplitudeEventChannel.setStreamHandler(amplitudeEventChannelStreamHandler)

    // The application context outlives any activity, so it stays valid after
    // onDetachedFromActivity.
    context = flutterPluginBinding.applicationContext
    liveEngineService = LiveEngineService(ActiveSessions(), scope, updateListener)
    microphoneInUse = AudioUseChecker(context)

    // Create the required notification channels
    LiveNotifications.createForegroundChannel(context)
    LiveNotifications.createHighPriorityChannel(context)
  }

  // Forwards engine updates to the matching Flutter event channel
  private fun dispatchUpdate(data: LiveEngineUpdate) {
    // Only Amplitude goes to the amplitude channel; every other update goes to the state channel.
    // Error sends the error's name string, not the object.
    when (data) {
      is LiveEngineUpdate.Info -> eventChannelStreamHandler.sendUpdate(data.message)
      is LiveEngineUpdate.NetworkOffline -> eventChannelStreamHandler.sendDisconnected()
      is LiveEngineUpdate.NetworkReconnecting ->
          eventChannelStreamHandler.sendReconnecting()
      is LiveEngineUpdate.RecordingStarted ->
          eventChannelStreamHandler.sendRecordingStarted(
              data.timestamp,
              data.inputSources
          )
      is LiveEngineUpdate.RecordingStopped ->
          eventChannelStreamHandler.sendRecordingStopped()
      is LiveEngineUpdate.Error ->
          eventChannelStreamHandler.sendError(
              data.prinoniaId,
              data.error.name,
              data.errorMessage
          )
      is LiveEngineUpdate.InterruptRecording ->
          eventChannelStreamHandler.sendInterrupted()
      is LiveEngineUpdate.Amplitude ->
          amplitudeEventChannelStreamHandler.sendAmplitude(data.amplitude)

      is LiveEngineUpdate.RecordingPaused ->
          eventChannelStreamHandler.sendPaused(
              data.timestamp,
              data.shouldNotifyUser,
              data.shouldAutomaticallyResume,
              data.canResume,
              data.inputSources
          )
      is LiveEngineUpdate.RecordingResumed ->
          eventChannelStreamHandler.sendResumed(
              data.timestamp,
              data.inputSources
          )
      is LiveEngineUpdate.RecordingPausing ->
          eventChannelStreamHandler.sendPausing(data.inputSources)
    }
  }

  /**
   * Each branch replies on result exactly once, including the error and fallback paths, as a
   * MethodChannel reply requires.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "start" -> {
        // A missing key makes the !! throw, and a value of the wrong type fails its cast. Either
        // case ends in onFailure as "invalidArgs". The duration is read as Number, so a Dart int
        // arriving as Integer or Long works: 30 becomes 30, while 12.7 would be cut to 12.
        runCatching {
          StartParams(
            call.argument<String>("accessToken")!!,
            call.argument<String>("idAndPresignedUrls")!!,
            call.argument<Number>("segmentDurationInSeconds")!!.toInt(),
            call.argument<String>("liveEngineEndpoint")!!,
            call.argument<String>("buildNumber")!!,
            call.argument<String>("deviceModel")!!,
            call.argument<String>("osVersion")!!
          )
        }.onSuccess {
          // This runs after runCatching has finished, so an exception thrown by start propagates
          // instead of becoming "invalidArgs".
          liveEngineService.start(
            context,
            it.accessToken,
            it.prinoniaIdAndPresignedUrls,
            it.segmentDurationInSeconds,
            it.liveEngineEndpoint,
            it.buildNumber,
            it.deviceModel,
            it.osVersion
          )
          result.success(null)
        }.onFailure {
          result.error(
            "invalidArgs",
            "1 or more of your arguments are invalid for `start`",
            "arguments: ${call.arguments}"
          )
        }
      }
      "pause" -> {
        // Replies success as soon as publishPauseEvent returns.
        liveEngineService.publishPauseEvent()
        result.success(null)
      }
      "resume" -> {
        // The first lambda runs when the microphone is in use and the second when it is free. Both
        // paths reply success, so a busy microphone reaches Flutter only as an update message on
        // the events channel.
        microphoneInUse.runByAudioUse(
          {
            // The mic is in use, so tell Flutter instead of resuming
            eventChannelStreamHandler.sendUpdate(
                "Mic is currently used by other app. Please try again later"
            )
            result.success(null)
          },
          {
            liveEngineService.publishResumeEvent()
            result.success(null)
          },
        )
      }
      "stop" -> {
        // "stop" passes the context to the service, while "clean" calls hardStop without it.
        liveEngineService.stop(context)
        result.success(null)
      }
      "clean" -> {
        liveEngineService.hardStop()
        result.success(null)
      }
      "checkIfMicrophoneInUse" -> {
        // Uses the same two-branch check as "resume", with true when the microphone is in use and
        // false when it is free.
        microphoneInUse.runByAudioUse(
          {
            result.success(true)
          },
          {
            result.success(false)
          },
        )
      }
      "getActiveSessionLengths" -> {
        // Replies with whatever SessionLengthsMapper builds from the service's current sessions.
        result.success(
          SessionLengthsMapper.map(liveEngineService.getSessions()),
        )
      }
      "scheduleOnStopBackup" -> {
        runCatching {
          // PrinoniaId is built inside runCatching, so anything it throws for the given string
          // also becomes "invalidArgs".
          ScheduleReassemblyParams(PrinoniaId(call.argument<String>("prinoniaId")!!))
        }.onSuccess {
          liveEngineService.scheduleReassembly(
            it.prinoniaId,
          )
          result.success(null)
        }.onFailure {
          result.error(
            "invalidArgs",
            "1 or more of your arguments are invalid for `reassemble Prinonia`",
            "arguments: ${call.arguments}"
          )
        }
      }
      "scheduleNotification" -> {
        runCatching {
          ScheduleNotificationParams(
            call.argument<String>("notificationTitle")!!,
            call.argument<String>("notificationBody")!!
          )
        }.onSuccess {
          LiveNotifications.showNotification(
            context,
            it.title,
            it.body
          )
          result.success(null)
        }.onFailure {
          result.error(
            "invalidArgs",
            "1 or more of your arguments are invalid for `scheduleNotification`",
            "arguments: ${call.arguments}"
          )
        }
      }
      "onFatalError" -> {
        // Both handles are read as Number and widened with toLong, so Integer and Long values from
        // Dart are both accepted.
        runCatching {
          Pair(
            call.argument<Number>("backgroundHandle")!!.toLong(),
            call.argument<Number>("userHandle")!!.toLong()
          )
        }.onSuccess { (backgroundHandle, userHandle) ->
          CallbackHandleStore.setBackgroundHandle(
            context,
            backgroundHandle
          )
          // Both handles are stored through CallbackHandleStore before the background isolate is
          // started.
          CallbackHandleStore.setUserHandle(context, userHandle)
          FlutterCallbackExecutor.getInstance().startBackgroundIsolate(context)
          result.success(null)
        }.onFailure {
          result.error(
            "invalidArgs",
            "1 or more of your arguments are invalid for `onFatalError`",
            "arguments: ${call.arguments}"
          )
        }
      }
      "changeInputSource" -> {
        // A missing inputId gives null, so let is skipped and nothing is sent. runCatching also
        // absorbs any exception from sendInputSourceChange, and the reply is success in every
        // case.
        runCatching { call.argument<String>("inputId")?.let(liveEngineService::sendInputSourceChange) }
        result.success(null)
      }
      // Unhandled calls are logged and reported back as an error.
      else -> {
        // Logged with SessionState.NoSession because an unknown method is tied to no session.
        LogRecorder.log(
          "Call not handled: ${call.method}",
          SessionState.NoSession
        )
        result.error(
          "unexpectedError",
          "failed to call the live engine because the method ${call.method} is not handled",
          "arguments: ${call.arguments}"
        )
      }
    }
  }

  /**
   * Clears only the handlers and does not stop liveEngineService.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    amplitudeEventChannel.setStreamHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // TODO: your plugin is now attached to an Activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // TODO: the Activity your plugin was attached to was destroyed to change configuration.
    // This call will be followed by onReattachedToActivityForConfigChanges().
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // TODO: your plugin is now attached to a new Activity after a configuration change.
  }

  /**
   * A configuration change calls onDetachedFromActivityForConfigChanges instead, so the service is
   * stopped only on a real detach.
   */
  override fun onDetachedFromActivity() {
    liveEngineService.stop(context)
  }

  /**
   * Built positionally in "start", so the argument order there must match this field order.
   */
  data class StartParams(
    val accessToken: String,
    val prinoniaIdAndPresignedUrls: String,
    val segmentDurationInSeconds: Int,
    val liveEngineEndpoint: String,
    val buildNumber: String,
    val deviceModel: String,
    val osVersion: String
  )

  /**
   * Wraps the already-built PrinoniaId so that parsing stays inside runCatching.
   */
  data class ScheduleReassemblyParams(val prinoniaId: PrinoniaId)

  /**
   * Holds the notification title and body that "scheduleNotification" reads from its arguments.
   */
  data class ScheduleNotificationParams(val title: String, val body: String)
}
