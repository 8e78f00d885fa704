package app.audio

/**
 * Interruptions from calls, read from the audio mode.
 */
interface PhoneCallInterruptionSource : InterruptionHandler
