/*
 * Helpers for audio input devices. They turn type codes into readable labels, compare devices by
 * identity, decide which device types count for communication, and serialize a map of input
 * records into a JSON array string.
 */
package app.audio

import android.media.AudioDeviceInfo
import org.json.JSONArray
import org.json.JSONObject

fun getDeviceTypeName(deviceType: Int): String = when (deviceType) {
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN MIC"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH SCO"
    AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
    AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE HEADSET"
    AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "REMOTE SUBMIX"
    AudioDeviceInfo.TYPE_USB_HEADSET -> "USB HEADSET"
    else -> "UNKNOWN TYPE with value: $deviceType"
}

/**
 * Two devices match only when both type and id agree; every other field is ignored.
 */
fun AudioDeviceInfo.isSameDevice(other: AudioDeviceInfo): Boolean =
    this.type == other.type && this.id == other.id

fun AudioDeviceInfo.isDifferentDevice(other: AudioDeviceInfo): Boolean =
    this.isSameDevice(other).not()

/**
 * Only built-in mic, Bluetooth SCO and USB headset codes return true; BLE headset, telephony,
 * remote submix and unknown codes give false.
 */
fun isCommunicationDevice(device: Int): Boolean = when (device) {
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> true
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
    AudioDeviceInfo.TYPE_USB_HEADSET -> true
    // Add other device types as needed
    else -> false
}

/**
 * Map keys are dropped, and each value becomes one JSON object in iteration order, with the id
 * written as a string; an empty map yields "[]".
 */
fun Map<Int, AudioInputInfo>.inputsToJson(): String {
    val jsonArray = JSONArray()
    forEach { (_, inputInfo) ->
        val jsonObject = JSONObject().apply {
            put("inputId", inputInfo.id.toString())
            put("inputName", inputInfo.name)
            put("inputType", inputInfo.type)
            put("isValid", inputInfo.isValid)
            put("isActive", inputInfo.isActive)
        }
        jsonArray.put(jsonObject)
    }
    return jsonArray.toString()
}
