package example

import testing.FlutterHost

internal fun offlineExample(host: FlutterHost) {
    host.show("offline_audio_recorder", "getRootFolderPath")
}
