/*
 * Runs three endings of a live session in turn; the local start waits for the previous engine
 * worker to finish, then for the session's first chunk on the server. A Dart-side handler
 * registered under handle 21 is handed to onFatalError before any session, so a fatal error has a
 * receiver. The other helpers filter events and server requests for one session.
 */
package example

import androidx.work.WorkManager
import com.prinonia.plugin.live.liveStartArguments
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import testing.FlutterHost
import java.io.File

/**
 * The live channel's background jobs against the stand-in server: a reassembly after a stop, a hard
 * stop, and a refused chunk reported to the fatal-error isolate. Runs after liveExample, which set up
 * the microphone and listens on live/events.
 */
internal fun liveBackgroundExample(host: FlutterHost, server: StandInServer) {
    val app = RuntimeEnvironment.getApplication()
    // Holds when every WorkInfo tagged liveEngineWorker is finished; with no such work at all it
    // also holds, since all is true for an empty list.
    fun engineDone() = WorkManager.getInstance(app).getWorkInfosByTag("liveEngineWorker").get().all { it.state.isFinished }
    fun printEvents() {
        // Leaves out the frequent update events so only state changes print, then clears every
        // event, from any channel.
        host.events.filter { it.first == "live/events" }.mapNotNull { it.second as? Map<*, *> }.filter { it["state"] != "update" }
            .forEach { println("  event live/events: $it") }
        host.events.clear()
    }
    fun start(id: String) {
        host.runUntil(60_000) { engineDone() }
        host.show("live", "start", server.liveStartArguments(id))
        host.runUntil(30_000) { server.chunks(id).isNotEmpty() }
    }
    // The id is matched inside double quotes, so backup-example does not match a body that only
    // holds backup-example-2; requests without a body are skipped.
    fun printRequests(id: String) = server.requests().filter { it.body?.contains("\"$id\"") == true }
        .forEach { println("  ${it.path}: ${it.body} -> ${it.status}") }

    // The Dart side of the fatal-error isolate: says it is ready, then prints what it is told.
    FlutterCallbackInformation.register(21L, "onFatalError", "package:app/live.dart") { dartSide ->
        val channel = MethodChannel(dartSide, "com.prinonia.live:FatalErrors")
        channel.setMethodCallHandler { call, result -> println("  background isolate got ${call.method}: ${call.arguments}"); result.success(null) }
        channel.invokeMethod("fatalErrors#initialized", null)
    }
    host.show("live", "onFatalError", mapOf("backgroundHandle" to 21L, "userHandle" to 99L))

    println("reassembly:")
    start("backup-example")
    host.show("live", "scheduleOnStopBackup", mapOf("prinoniaId" to "backup-example"))
    host.show("live", "stop")
    // runUntil throws on timeout, so the !! on the next lines runs only once the reassembled file
    // exists.
    host.runUntil(60_000) { server.reassembled("backup-example") != null }
    printRequests("backup-example")
    println("  reassembled.ogg: ${server.reassembled("backup-example")!!.length()} bytes from ${server.chunks("backup-example").size} chunks")
    printEvents()

    println("hard stop:")
    start("clean-example")
    host.show("live", "clean")
    host.runUntil(30_000) { server.requests("/stop-live-engine").any { it.body.contains("clean-example") } }
    printRequests("clean-example")
    println("  left on the device: ${File(app.filesDir, "live").list()?.toList()}, engine worker done: ${engineDone()}")
    printEvents()

    println("fatal error (the server refuses chunk 1 with 403):")
    server.refuse("fatal-example/chunk-0000000001.ogg", 403, 1)
    start("fatal-example")
    host.runUntil(30_000) { host.events.any { (it.second as? Map<*, *>)?.get("state") == "error" } }
    host.runUntil(60_000) { engineDone() }
    printRequests("fatal-example")
    printEvents()
}
