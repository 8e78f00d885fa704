/*
 * Calls come in pairs: start with a context and callback, later stop.
 */
package app.audio

import android.content.Context

/**
 * Watches one kind of interruption and reports it to the callback until stop.
 */
interface InterruptionHandler {
    fun start(context: Context, callback: InterruptionCallback)

    fun stop()
}
