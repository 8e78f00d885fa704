package app.audio

/**
 * Failures of the live WAV recorder.
 */
enum class RecordingError { AudioRecorderCannotStart, FileSystem }
