package uploader

import scheduling.UploadScope
import background.BackgroundServicePlugin
import background.PluginPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import uploader2.UploadManager
import android.content.Context

class SimpleUploaderPlugin
    : FlutterPlugin,
    MethodCallHandler {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private val uploader = UploadManager()
    private val dispatcher = UploadScope

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The application context is kept because it outlives any single activity.
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "simple_uploader")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      channel.setMethodCallHandler(null)
  }

  // Each handled method must answer through result exactly once.
  override fun onMethodCall(call: MethodCall, result: Result) {
      when (call.method) {
          "startUpload" -> {
              // A missing or mistyped argument throws here, before result.success is reached.
              uploader.upload(context, dispatcher, call.toUploadRequest())
              result.success(true)
          }

          "cancelAllUploads" -> {
              uploader.cancelAllUploads(context, dispatcher, call.toMonitorConfig())
              result.success(true)
          }

          "purgeMonitoringFiles" -> {
              uploader.purgeFiles(dispatcher, call.toFileListConfig())
              result.success(true)
          }

          "root_path_request#initialize" -> {
              // The !! asserts throw on a missing argument, and runCatching turns that into the
              // invalidArgs error.
              runCatching {
                  // Dart integers can arrive as Integer or Long, so they are read as Number and
                  // widened.
                  val backgroundHandle = (call.argument<Number>("backgroundHandle")!!).toLong()
                  val methodToCallInDart = (call.argument<Number>("methodToCallInDart")!!).toLong()
                  Pair(backgroundHandle, methodToCallInDart)
          }.onSuccess { (backgroundHandle, methodToCallInDart) ->
              PluginPreferences.let { pp ->
                  pp.setBackgroundHandle(context, backgroundHandle)
                  pp.setMethodNameHandle(context, methodToCallInDart)
              }

              // Both handles are stored before the service starts.
              BackgroundServicePlugin.getInstance().startBackgroundService(context)
              result.success(true)
          }.onFailure {
              result.error(
                  "invalidArgs",
                  "1 or more of your arguments are invalid for `${call.method}`",
                  "arguments: ${call.arguments}",
              )
          }
      }

      else -> result.notImplemented()
  }
}
}
