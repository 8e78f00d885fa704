package fileinfo

import android.os.Build

import Y5.a_2

import d6.i_2
import d6.j_2

/** FileInfoPlugin */
class FileInfoPlugin : a_2, j_2.c_2 {
    lateinit var channel: j_2
    lateinit var fileInfoFactory: FileInfoHelper

    override fun onAttachedToEngine(flutterPluginBinding: a_2.b_2) {
        channel = j_2(flutterPluginBinding.b(), "file_info")
        channel.e(this)
        fileInfoFactory = FileInfoHelper(flutterPluginBinding.a())
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel.e(null)
    }

    override fun onMethodCall(call: i_2, result: j_2.d_2) {
        when (call.a) {
            "getFileInformation" -> {
                if (call.c("fileUrl")) {
                    getFileInformation(call, result)
                } else {
                    result.error("invalidArgs", "1 or more of your arguments are invalid", "arguments: ${call.b}")
                }
            }
            "copyFileToDownload" -> {
                if (call.c("fileUrl")) {
                    copyFileToDownload(call, result)
                } else {
                    result.error("invalidArgs", "1 or more of your arguments are invalid", "arguments: ${call.b}")
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    fun getFileInformation(call: i_2, result: j_2.d_2){
        val fileUrl: String = call.a("fileUrl")!!
        val modifiedDate = fileInfoFactory.getModifiedDate(fileUrl)
        val duration = fileInfoFactory.getDuration(fileUrl)
        val fileSize = fileInfoFactory.getFileSize(fileUrl)
        // Report an error if modifiedDate and duration are both null
        if (modifiedDate == null && duration == null){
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

    fun copyFileToDownload(call: i_2, result: j_2.d_2){
        val fileUrl: String = call.a("fileUrl")!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileInfoFactory.copyFileToDownloadScoped(fileUrl, result)
        }else{
            fileInfoFactory.copyFileToDownloadLegacy(fileUrl, result)
        }
    }
}
