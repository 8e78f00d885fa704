package com.prinonia.plugin.live

class RecordingState {
    var isRecording = false
        private set
    var isPaused = false
        private set
    private var pausedBy: PauseReason? = null
    private var isInterrupted: Boolean = false

    fun startRecording() {
        isRecording = true
    }

    fun stopRecording() {
        isRecording = false
    }

    fun pause(reason: PauseReason) {
        isPaused = true
        // A user pause sets the flag and a system pause clears it. So right after
        // pause(UserPause), isInterruptedByUser is true and isPausedByUser is false.
        isInterrupted = reason == PauseReason.UserPause
        pausedBy = reason
    }

    /**
     * Leaves isInterrupted alone; only clearInterrupted() or reset() clears it.
     */
    fun resume() {
        isPaused = false
        pausedBy = null
    }

    fun reset() {
        isRecording = false
        isPaused = false
        pausedBy = null
        isInterrupted = false
    }


    val isNotRecording: Boolean get() = !isRecording
    val isIdle: Boolean get() = !isRecording || isPaused
    val isUnpaused: Boolean get() = !isPaused
    val isRecordingActive: Boolean get() = isRecording && !isPaused
    val isStoppedOrPaused: Boolean get() = !isRecording || isPaused
    val isNotPaused: Boolean get() = !isPaused
    /**
     * True after pause(SystemPause) until markInterrupted() is called.
     */
    val isPausedBySystem : Boolean get() =  !isInterrupted && pausedBy == PauseReason.SystemPause
    val isPausedByUser : Boolean get() = !isInterrupted && pausedBy == PauseReason.UserPause
    val isInterruptedByUser : Boolean get() = isInterrupted && pausedBy == PauseReason.UserPause



    fun markInterrupted() { isInterrupted = true }
    fun clearInterrupted() { isInterrupted = false }

    override fun toString() = "RecordingState(isRecording=$isRecording, isPaused=$isPaused, pausedBy=$pausedBy, isInterrupted=$isInterrupted)"
}
