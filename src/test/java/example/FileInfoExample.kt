package example

import testing.FlutterHost

internal fun fileInfoExample(host: FlutterHost) {
    host.show("file_info", "getFileInformation", mapOf<String, Any>())
}
