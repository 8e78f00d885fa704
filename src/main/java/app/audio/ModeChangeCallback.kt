/*
 * Single-method callback that receives the new AudioManager mode as an Int.
 */
package app.audio

fun interface ModeChangeCallback {
  fun onModeChanged(mode: Int)
}
