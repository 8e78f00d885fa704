/*
 * Exposes the file helpers to Flutter over the "file_info" method channel. Attaching creates the
 * channel, registers this object as its handler and builds the FileInfoHelper from the application
 * context, so no call can be handled before attachment. Each incoming call is checked for a
 * fileUrl argument and then routed either to metadata gathering, which replies with a map, or to a
 * copy whose strategy depends on the API level.
 */
package fileinfo

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** FileInfoPlugin */
class FileInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    lateinit var fileInfoHelper: FileInfoHelper

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "file_info")
        channel.setMethodCallHandler(this)
        fileInfoHelper = FileInfoHelper(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the channel and helper fields keep their values until the
        // next attach replaces them.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFileInformation" -> {
                // A call without fileUrl is answered with invalidArgs and the whole argument set
                // as details.
                if (call.hasArgument("fileUrl")) {
                    getFileInformation(call, result)
                } else {
                    result.error("invalidArgs", "1 or more of your arguments are invalid", "arguments: ${call.arguments}")
                }
            }
            "copyFileToDownload" -> {
                if (call.hasArgument("fileUrl")) {
                    copyFileToDownload(call, result)
                } else {
                    result.error("invalidArgs", "1 or more of your arguments are invalid", "arguments: ${call.arguments}")
                }
            }
            else -> {
                // Any other method name gets notImplemented, so Dart sees a missing-plugin
                // response.
                result.notImplemented()
            }
        }
    }

    fun getFileInformation(call: MethodCall, result: MethodChannel.Result){
        val fileUrl: String = call.argument<String>("fileUrl")!!
        val modifiedDate = fileInfoHelper.getModifiedDate(fileUrl)
        val duration = fileInfoHelper.getDuration(fileUrl)
        val fileSize = fileInfoHelper.getFileSize(fileUrl)
        // Report an error if modifiedDate and duration are both null
        if (modifiedDate == null && duration == null){
            // An error is returned only when both date and duration are null; if either is present
            // the map is sent, with null for the missing one and the size always included.
            result.error("missingFileInfo", "Unable to find file information", "both modifiedDate & duration are null")
        }else{
            result.success(
                mapOf(
                    "modifiedDateTimeString" to modifiedDate,
                    "durationInSeconds" to duration,
                    "fileSizeInBytes" to fileSize
                )
            )
        }
    }

    fun copyFileToDownload(call: MethodCall, result: MethodChannel.Result){
        val fileUrl: String = call.argument<String>("fileUrl")!!
        // Q is API 29, the first level with MediaStore.Downloads, so 29 and above take the scoped
        // copy and older versions the raw-path copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileInfoHelper.copyFileToDownloadScoped(fileUrl, result)
        }else{
            fileInfoHelper.copyFileToDownloadLegacy(fileUrl, result)
        }
    }
}
