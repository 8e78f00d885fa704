/*
 * Watches the inputs available to an attached AudioRecord, lets a caller choose its preferred
 * input, and sends a JSON list of inputs to the listener. start() attaches the record, registers a
 * device callback and a recording-configuration monitor, then reapplies the id saved by stop().
 * stop() saves the routed id, turns Bluetooth SCO off and unregisters both watchers. Device
 * changes, configuration changes and non-SCO selections each send describeDevices() to the
 * listener.
 */
package com.prinonia.plugin.live

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import app.audio.AudioInputInfo
import app.audio.InputUpdateListener
import app.audio.RecordingMonitor
import app.audio.getDeviceTypeName
import app.audio.inputsToJson
import app.audio.isCommunicationDevice
import app.audio.isDifferentDevice
import app.audio.isSameDevice
import java.util.LinkedHashMap

class AudioInputMonitor(
  private val context: Context,
  private var onMicrophoneInputUpdate: InputUpdateListener
) {

  private val audioManager: AudioManager = context.applicationContext
    .getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var audioRecord: AudioRecord? = null
  private var routedDeviceId: String? = null

  fun updateRoutedDeviceId() {
    // Stored as text so that start() can pass it back to setPreferredDevice, which parses it with
    // toInt().
    routedDeviceId = audioRecord?.routedDevice?.id.toString()
  }

  /**
   * Null clears the preference. A non-numeric id comes back as Error, and an id that matches no
   * current input changes nothing but still returns Success.
   */
  fun setPreferredDevice(deviceId: String?): DeviceSelectResult {
    if (deviceId == null) {
      audioRecord?.preferredDevice = null
      return DeviceSelectResult.Success
    }

    try {
      val deviceInfoId = deviceId.toInt()
      var requestedDeviceInfo: AudioDeviceInfo? = null
      for (deviceInfo in audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
        if (deviceInfo.id == deviceInfoId) {
          requestedDeviceInfo = deviceInfo
          break
        }
      }

      requestedDeviceInfo?.let { deviceInfo ->
        when (deviceInfo.type) {
          // SCO is started before the SCO input is preferred, and this branch sends no listener
          // update itself.
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
            audioManager.startBluetoothSco()
            audioRecord?.preferredDevice = deviceInfo
          }
          else -> {
            audioManager.stopBluetoothSco()
            audioRecord?.preferredDevice = deviceInfo
            onMicrophoneInputUpdate.onMicrophoneInput(describeDevices())
          }
        }
      }

      return DeviceSelectResult.Success
    } catch (e: NumberFormatException) {
      return DeviceSelectResult.Error(e.localizedMessage)
    }
  }

  fun describeDevices(): String {
    // With no attached record or no routed device, the result is the empty string.
    val routedDevice = audioRecord?.routedDevice ?: return ""
    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
    // Keyed by device type, so there is at most one entry per type, kept in the order types are
    // first seen.
    val inputs = LinkedHashMap<Int, AudioInputInfo>()

    devices?.filterNotNull()?.forEach { device ->
      val isTypeListed = inputs.containsKey(device.type)
      // The first device of a type is kept unless a later device of that type gives false for
      // isDifferentDevice(routedDevice), in which case the later device replaces it under the same
      // key.
      if (!isTypeListed || !device.isDifferentDevice(routedDevice))
        inputs[device.type] = AudioInputInfo(
          device.id,
          device.productName.toString(),
          getDeviceTypeName(device.type),
          device.isSameDevice(routedDevice),
          isCommunicationDevice(device.type)
        )
    }

    return inputs.inputsToJson()
  }

  private val deviceConfigListener = object : RecordingMonitor() {
    override fun onConfigsChanged(configs: List<AudioRecordingConfiguration>) {
      onMicrophoneInputUpdate.onMicrophoneInput(describeDevices())
    }
  }

  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
      onMicrophoneInputUpdate.onMicrophoneInput(describeDevices())
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
      onMicrophoneInputUpdate.onMicrophoneInput(describeDevices())
    }
  }

  fun start(audioRecorder: AudioRecord) {
    audioRecord = audioRecorder
    audioManager.registerAudioDeviceCallback(deviceCallback, null)
    deviceConfigListener.start(context)
    // Runs after audioRecord is set, so the saved preference is applied to the new record.
    setPreferredDevice(routedDeviceId)
  }

  fun stop() {
    // Read before audioRecord is cleared, because afterwards there is no routed device left to
    // read.
    updateRoutedDeviceId()
    // turn off bluetooth SCO mode
    audioManager.stopBluetoothSco()

    // stop monitoring device changes
    audioManager.unregisterAudioDeviceCallback(deviceCallback)
    deviceConfigListener.stop()
    audioRecord = null
  }
}
