/*
 * Uploads two files over the uploader channel, one accepted and one refused by the server, then
 * purges the finished entry and cancels the rest, following every step in the JSON monitor file
 * the uploader writes. A Dart-side isolate registered under handle 61 answers with the uploads
 * folder, and each wait polls the monitor file's text.
 */
package example

import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import standin.StandInServer
import testing.FlutterHost
import java.io.File

internal fun uploaderExample(host: FlutterHost, server: StandInServer) {
    val files = File(host.activity.filesDir, "uploads").apply { mkdirs() }
    val monitor = File(host.activity.filesDir, "upload-monitor.json")
    // A monitor file that does not exist yet reads as empty text, so the waits below can start
    // before it is written.
    fun monitorText() = if (monitor.isFile) monitor.readText() else ""
    fun showMonitor() = println("  monitor file: ${monitorText()}")

    // The background isolate that Dart starts for the uploader: it tells where the files to upload are.
    FlutterCallbackInformation.register(61L, "rootPathRequest", "package:app/uploader.dart") { dartSide ->
        val isolate = MethodChannel(dartSide, "com.prinonia.simple_uploader:root_path_request")
        isolate.setMethodCallHandler { call, result ->
            println("  background isolate: ${call.method} ${call.arguments}")
            result.success(files.path + "/")
        }
        isolate.invokeMethod("root_path_request#initialized", null)
    }
    host.show("simple_uploader", "root_path_request#initialize", mapOf("backgroundHandle" to 61L, "methodToCallInDart" to 62L))

    // Two uploads: the server accepts the first and refuses the second.
    server.refuse("refused.m4a", 403)
    listOf("interview.m4a" to "upload-1", "refused.m4a" to "upload-2").forEach { (name, fileId) ->
        File(files, name).writeBytes(ByteArray(50_000) { it.toByte() })
        host.show("simple_uploader", "startUpload", mapOf("monitorFileUrl" to monitor.path, "relativeFilePath" to name, "fileId" to fileId,
            "uploadUrl" to server.uploadUrl(), "accessToken" to "example-token", "allowCellularAccess" to true, "refreshRateInSeconds" to 1, "parallelUploads" to true))
    }
    // Both statuses must show, since the uploads run in parallel and may end in either order.
    host.waitUntil { monitorText().let { it.contains("COMPLETE") && it.contains("ERROR") } }
    showMonitor()
    println("  server holds: ${server.uploads()}")

    host.show("simple_uploader", "purgeMonitoringFiles", mapOf("monitorFileUrl" to monitor.path, "fileIds" to "upload-1", "refreshRateInSeconds" to 1))
    // Requiring the opening brace keeps an empty or half-written file, which also lacks upload-1,
    // from ending the wait.
    host.waitUntil { monitorText().let { it.startsWith("{") && !it.contains("upload-1") } }
    showMonitor()

    host.show("simple_uploader", "cancelAllUploads", mapOf("monitorFileUrl" to monitor.path, "refreshRateInSeconds" to 1))
    host.waitUntil { monitorText() == """{"listOfUploads":{}}""" }
    showMonitor()
}
