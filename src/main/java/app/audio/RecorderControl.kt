package app.audio

/**
 * Receives the input device list, as JSON, whenever it changes.
 */
interface RecorderControl {
    fun onMicrophoneInput(microphoneInputString: String)
}
