/*
 * Runs five example steps in a fixed order against one FlutterHost and one StandInServer whose
 * files go to a fresh temporary folder; use closes the server even if a step throws. Two
 * FlutterHost extensions print each channel reply as kind and value and drain the shared event
 * list.
 */
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import testing.FlutterHost
import java.nio.file.Files

/**
 * The host example: plays the Flutter side. It launches MainActivity, starts the stand-in server and
 * calls the four channels through the engine's messenger, printing each reply and event.
 * Run it with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        val host = FlutterHost()
        StandInServer.start(Files.createTempDirectory("standin").toFile()).use { server ->
            println("stand-in server at ${server.baseUrl()}")
            fileInfoExample(host)
            uploaderExample(host, server)
            offlineExample(host)
            liveExample(host, server)
            liveBackgroundExample(host, server)
        }
    }
}

internal fun FlutterHost.show(channel: String, method: String, arguments: Any? = null): FlutterHost.Answer =
    call(channel, method, arguments).also { println("$channel.$method -> ${it.kind}: ${it.value}") }

internal fun FlutterHost.printEvents() {
    events.forEach { (channel, event) -> println("  event $channel: $event") }
    // Clearing after printing means the next call prints only events that arrived since this one.
    events.clear()
}
