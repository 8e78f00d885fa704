/*
 * Gives tests a microphone and two Robolectric shadows. grantMicrophoneWithSine grants
 * RECORD_AUDIO and installs PacedSine as ShadowAudioRecord's source, which fills each read with
 * 16-bit samples and sleeps as long as that much audio would last; the pause state of
 * PausableMediaRecorder lives in one flag shared through its companion.
 */
package testing

import android.Manifest
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaRecorder

/** Lets the app record and gives its microphone a 440 Hz sine of peak 8000 at the real rate of 44.1 kHz 16-bit mono. */
fun grantMicrophoneWithSine() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(PacedSine())
}

private class PacedSine : ShadowAudioRecord.AudioRecordSource {
    /**
     * Sample index across reads, so the sine carries on where the previous read stopped.
     */
    private var t = 0L
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // 88,200 bytes per second is 44,100 samples of 2 bytes: a 4,410-byte read sleeps 50 ms.
        Thread.sleep(sizeInBytes * 1000L / 88200)
        // Whole 2-byte samples only: the bound keeps i + 1 inside the requested range.
        for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
            val v = (Math.sin(t++ * 2 * Math.PI * 440 / 44100) * 8000).toInt()
            // Low byte first, then high byte: little-endian 16-bit PCM.
            audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
        }
        return sizeInBytes
    }
}

/**
 * Robolectric's AudioRecord cannot look up its own recording configuration (its audio service answers null and the
 * lookup throws): with this shadow, which robolectric.properties gives every test, none is found, as for a recording
 * that the system does not list.
 */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class NoOwnRecordingConfiguration {
    @Implementation
    fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}


/** Robolectric's MediaRecorder ignores pause and resume: with this shadow, which robolectric.properties gives every test, the last recorder started tells whether it is paused. */
@Implements(MediaRecorder::class)
class PausableMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() = super.start().also { paused = false }

    @Implementation
    fun pause() { paused = true }

    @Implementation
    fun resume() { paused = false }

    companion object {
        @Volatile
        var paused = false
    }
}
