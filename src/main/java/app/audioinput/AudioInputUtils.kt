/*
 * Helpers that turn Android input-device data into labels, comparisons and JSON or map payloads
 * for the microphone selector and its callers. A device type maps to a fixed label, and two
 * devices match by type and id. The preferred-type check feeds each entry's isValid flag before a
 * map of entries is written out as a JSON array string.
 */
package app.audioinput

import android.media.AudioDeviceInfo
import app.audio.AudioInputInfo
import org.json.JSONArray
import org.json.JSONObject

object AudioInputUtils {
    /**
     * Types not listed fall through to a label that carries the raw type value, so every input
     * still gets a readable name.
     */
    fun typeName(typeId: Int): String = when (typeId) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN MIC"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH SCO"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "REMOTE SUBMIX"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB HEADSET"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE HEADSET"

        else -> "UNKNOWN TYPE with value: $typeId"
    }

    /**
     * A null other never matches, because other?.type is null and no Int equals it; the result is
     * false and differsFrom is true.
     */
    fun AudioDeviceInfo.matchesDevice(other: AudioDeviceInfo?): Boolean {
        return this.type == other?.type && this.id == other?.id
    }

    fun AudioDeviceInfo.differsFrom(other: AudioDeviceInfo?): Boolean {
        return !this.matchesDevice(other)
    }

    fun Int.isPreferredType(): Boolean {
        val preferredTypes = listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )

        return preferredTypes.any { it == this }
    }

    /**
     * Map keys are ignored and entries are written in the map's iteration order; the id is written
     * as a string while the two flags stay booleans.
     */
    fun Map<Int, AudioInputInfo>.toJsonString(): String {
        val array = JSONArray()
        entries.forEach {

            val json = JSONObject().apply {
                put("inputId", it.value.id.toString())
                put("inputName", it.value.name)
                put("inputType", it.value.type)
                put("isValid", it.value.isValid)
                put("isActive", it.value.isActive)
            }
            array.put(json)
        }
        return array.toString()
    }

    /**
     * A null result is reported as a failure with a generic message, so every caller gets a
     * success key.
     */
    fun InputResult?.toResultMap(): Map<String, Any?> = when (this) {
        is InputResult.InputError -> mapOf(
            "success" to false,
            "error" to message,
        )

        InputResult.InputSuccess -> mapOf(
            "success" to true,
        )

        null -> mapOf(
            "success" to false,
            "error" to "Something went wrong",
        )
    }
}
