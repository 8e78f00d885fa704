/*
 * Connection states, each a singleton: disconnected or reconnecting.
 */
package com.prinonia.plugin.live

sealed class ConnectionState {
    data object Disconnected               : ConnectionState()

    data object Reconnecting    : ConnectionState()

}
