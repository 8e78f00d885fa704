/*
 * Reasons a session shuts down; the only case is the singleton Shutdown.
 */
package com.prinonia.plugin.live

sealed class ShutdownReason {
    data object Shutdown : ShutdownReason()
}
