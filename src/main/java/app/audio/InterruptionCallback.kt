/*
 * Callback pair reporting when a recording interruption begins and when it ends.
 */
package app.audio

interface InterruptionCallback {
  fun onInterrupted()
  fun onInterruptionEnded()
}
