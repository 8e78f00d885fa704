/*
 * Error kinds in pipeline error events; tests read names like API.
 */
package app.audio

enum class PrinoniaError { API, FileSystemError, AudioRecorder, Encoding, Microphone }
