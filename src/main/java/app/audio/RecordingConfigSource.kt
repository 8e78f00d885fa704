/*
 * Contract for starting and stopping a source that reports recording interruptions.
 */
package app.audio

import android.content.Context

interface RecordingConfigSource {
  fun start(context: Context, interruptionCallback: InterruptionCallback)

  fun stop()
}
