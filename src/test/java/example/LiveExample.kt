package example

import standin.StandInServer
import testing.FlutterHost

internal fun liveExample(host: FlutterHost, server: StandInServer) {
    host.show("live", "checkIfMicrophoneInUse")
}
