/*
 * Contract for a source that reports audio mode changes between start and stop.
 */
package app.audio

import android.content.Context

interface AudioModeSource {
  fun start(context: Context, listener: ModeChangeCallback)

  fun stop()
}
