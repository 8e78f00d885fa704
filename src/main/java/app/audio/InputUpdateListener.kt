/*
 * One-method callback; each call carries the whole list as one string.
 */
package app.audio

/**
 * Receives the input device list, as JSON, whenever it changes.
 */
interface InputUpdateListener {
    fun onMicrophoneInput(microphoneInputString: String)
}
