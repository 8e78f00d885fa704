package app.audioinput

/**
 * The part of the recorder an error came from; the name is sent to Dart as the error code.
 */
enum class ErrorCode { MicInUse, AudioRecorder }
