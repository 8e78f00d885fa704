/*
 * Tracks the device's audio inputs and routes a MediaRecorder to one of them. On construction it
 * registers device-added, device-removed and recording-config callbacks, and each one rebuilds the
 * input list as JSON and pushes it to the listener. release must be called to unregister these
 * callbacks and stop Bluetooth SCO. setPreferredInput looks up an input by numeric id and sets it
 * on the recorder, starting SCO only for Bluetooth SCO inputs. Below API 28, selection does
 * nothing and the device list is an empty string.
 */
package app.audioinput

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import app.audio.AudioInputInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import app.audio.InputUpdateListener
import app.audioinput.AudioInputUtils.differsFrom
import app.audioinput.AudioInputUtils.isPreferredType
import app.audioinput.AudioInputUtils.matchesDevice
import app.audioinput.AudioInputUtils.toJsonString
import app.audioinput.AudioInputUtils.typeName

class MicrophoneInputSelector(
    context: Context,
    private val recorder: MediaRecorder,
    private val onMicrophoneInputUpdate: InputUpdateListener
) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            onMicrophoneInputUpdate.onMicrophoneInput(getDevicesJson())
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            onMicrophoneInputUpdate.onMicrophoneInput(getDevicesJson())
        }
    }

    private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configurations: MutableList<AudioRecordingConfiguration>?) {
            super.onRecordingConfigChanged(configurations)
            onMicrophoneInputUpdate.onMicrophoneInput(getDevicesJson())
        }
    }

    init {
        // Passing null as the handler means these callbacks run on the main thread's looper.
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        audioManager.registerAudioRecordingCallback(recordingCallback, null)
    }

    /**
     * Returns InputSuccess even when no input has that id or the API level is too low; only an id
     * string that is not a number, such as "abc", yields InputError.
     */
    fun setPreferredInput(inputIdString: String): InputResult {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val inputId = inputIdString.toInt()

                val selectedDevice = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                    .firstOrNull { it.id == inputId }

                if (selectedDevice != null) {
                    // For an SCO headset, SCO is started before the recorder is pointed at it. Any
                    // other input stops SCO first and then pushes a fresh list straight away.
                    if (selectedDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        audioManager.startBluetoothSco()
                        recorder.setPreferredDevice(selectedDevice)
                    } else {
                        audioManager.stopBluetoothSco()
                        recorder.setPreferredDevice(selectedDevice)
                        onMicrophoneInputUpdate.onMicrophoneInput(getDevicesJson())
                    }
                }
            }

            InputResult.InputSuccess
        } catch (e: NumberFormatException) {
            return InputResult.InputError(e.localizedMessage)
        }
    }

    private fun getDevicesJson(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return ""

        // null until the recorder is routed; then no device is marked active
        val routedDevice: AudioDeviceInfo? = recorder.routedDevice

        // One entry per device type; a later device of that type replaces it only if it is the routed device
        val bestByType = mutableMapOf<Int, AudioInputInfo>()

        // Example: two built-in mics with ids 3 and 5, where 5 is routed. Id 3 is stored first,
        // then 5 replaces it because it matches the routed device. If neither were routed, only id
        // 3 would be kept.
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)?.forEach { device ->
            if (device == null) return@forEach
            val alreadyExists = bestByType.containsKey(device.type)
            if (alreadyExists && device.differsFrom(routedDevice)) return@forEach

            bestByType[device.type] = AudioInputInfo(
                id = device.id,
                name = device.productName.toString(),
                type = typeName(device.type),
                isActive = device.matchesDevice(routedDevice),
                isValid = device.type.isPreferredType()
            )
        }

        return bestByType.toJsonString()
    }

    fun release() {
        audioManager.stopBluetoothSco()
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        audioManager.unregisterAudioRecordingCallback(recordingCallback)
    }

    /**
     * Hands the current JSON list to the caller's function at once, on the calling thread; the
     * list is empty below API 28.
     */
    fun deliverDevices(deliver: (String) -> Unit) {
        val devicesJson = getDevicesJson()
        return deliver(devicesJson)
    }
}
