package com.prinonia.plugin.offline_audio_recorder

/**
 * States carry no data; each is a single object instance.
 */
sealed class RecorderState {
    object IdleState: RecorderState()
    object ActiveState: RecorderState()
}
