/*
 * Two singleton states telling a pause caused by interruption from one by the user.
 */
package com.prinonia.plugin.offline_audio_recorder

sealed class RecorderState {
    object PausedByInterruption: RecorderState()
    object PausedByUser: RecorderState()
}
