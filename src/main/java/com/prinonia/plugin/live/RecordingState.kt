/*
 * Holds a recording's flags: whether it records, whether and why it is paused, and an interrupt
 * flag that markInterrupted() and clearInterrupted() change apart from pausing. The getters
 * combine these flags. Several pairs of them are equal: isIdle and isStoppedOrPaused, and
 * isUnpaused and isNotPaused.
 */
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
        // An interruption pause sets the flag and a requested pause clears it. So right after
        // pause(InterruptionPause), isPausedByOngoingInterruption is true and
        // isPausedByEndedInterruption is false.
        isInterrupted = reason == PauseReason.InterruptionPause
        pausedBy = reason
    }

    /**
     * isInterrupted is kept, but with pausedBy set to null none of the three pause-cause getters
     * can be true.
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
    /**
     * True whenever not recording, even if isPaused is false.
     */
    val isIdle: Boolean get() = !isRecording || isPaused
    val isUnpaused: Boolean get() = !isPaused
    val isRecordingActive: Boolean get() = isRecording && !isPaused
    val isStoppedOrPaused: Boolean get() = !isRecording || isPaused
    val isNotPaused: Boolean get() = !isPaused
    /**
     * True after pause(RequestedPause) until markInterrupted() is called.
     */
    val isPausedOnRequest : Boolean get() =  !isInterrupted && pausedBy == PauseReason.RequestedPause
    /**
     * Reached by pause(InterruptionPause) followed by clearInterrupted().
     */
    val isPausedByEndedInterruption : Boolean get() = !isInterrupted && pausedBy == PauseReason.InterruptionPause
    /**
     * After pause(RequestedPause) followed by markInterrupted(), none of these three getters is
     * true.
     */
    val isPausedByOngoingInterruption : Boolean get() = isInterrupted && pausedBy == PauseReason.InterruptionPause



    fun markInterrupted() { isInterrupted = true }
    fun clearInterrupted() { isInterrupted = false }

    override fun toString() = "RecordingState(isRecording=$isRecording, isPaused=$isPaused, pausedBy=$pausedBy, isInterrupted=$isInterrupted)"
}
