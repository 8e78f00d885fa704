package example

import standin.StandInServer
import testing.FlutterHost

internal fun uploaderExample(host: FlutterHost, server: StandInServer) {
    host.show("simple_uploader", "cancelAllUploads")
}
