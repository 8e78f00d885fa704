/*
 * Takes one live session through start, pause, resume and stop, waiting after each call for the
 * matching state event and, between calls, for chunks to build up on the server. Then it probes
 * each stored chunk with an ffprobe process, which must be on the PATH, and reads the gzipped
 * session log.
 */
package example

import com.prinonia.plugin.live.liveStartArguments
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import testing.FlutterHost
import testing.grantMicrophoneWithSine
import java.io.File
import java.util.zip.GZIPInputStream

/** A live session against the stand-in server: start, pause, resume, stop; then what the server holds. */
internal fun liveExample(host: FlutterHost, server: StandInServer) {
    host.show("live", "checkIfMicrophoneInUse")
    grantMicrophoneWithSine()
    host.listen("live/events")
    // Waits for an event with that state, then prints and clears all events, so a later wait
    // cannot be met by an earlier state.
    fun awaitState(state: String) {
        host.runUntil(30_000) { host.events.any { (it.second as? Map<*, *>)?.get("state") == state } }
        host.printEvents()
    }

    val id = "live-example"
    host.show("live", "start", server.liveStartArguments(id))
    awaitState("recording_started")
    // Two chunks before the pause and four in all after the resume, so chunks from both sides of
    // the pause reach the server.
    host.runUntil(30_000) { server.chunks(id).size >= 2 }
    host.show("live", "getActiveSessionLengths")
    host.show("live", "pause")
    awaitState("paused")
    host.show("live", "resume")
    awaitState("resumed")
    host.runUntil(30_000) { server.chunks(id).size >= 4 }
    host.show("live", "stop")
    awaitState("recording_stopped")
    // The log goes up 10 s after the stop request is answered; then the session is over.
    host.runUntil(60_000) { server.log(id) != null }
    host.printEvents()
    host.show("live", "getActiveSessionLengths")

    println("the server holds for $id:")
    server.chunks(id).forEach { chunk ->
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration", "-of", "csv=p=0", chunk.path)
            .redirectErrorStream(true).start().inputStream.bufferedReader().readText().trim()
        println("  ${chunk.name} (${chunk.length()} bytes): ffprobe says $probe")
    }
    server.requests("/stop-live-engine").forEach { println("  stop request: ${it.body} -> ${it.status}") }
    // The !! holds because the wait above ended on this log being present.
    val log = GZIPInputStream(server.log(id)!!.inputStream()).bufferedReader().readLines()
    println("  log.gzip: ${log.size} lines, first and last:\n    ${log.first()}\n    ${log.last()}")
    println("  left on the device: ${File(RuntimeEnvironment.getApplication().filesDir, "live").list()?.toList()}")
}
