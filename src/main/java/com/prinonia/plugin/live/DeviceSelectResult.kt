/*
 * Outcome of choosing an input: success, or an error with its message.
 */
package com.prinonia.plugin.live

sealed class DeviceSelectResult {
    object Success : DeviceSelectResult()
    data class Error(val message: String) : DeviceSelectResult()
}
