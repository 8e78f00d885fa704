/*
 * Logs every broadcast it receives and, when the action is boot completed, asks LiveEngineWorker
 * to stop the live engine with the received context.
 */
package com.prinonia.plugin.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState

class BootBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        LogRecorder.log("BootBroadcastReceiver.onReceive", SessionState.NoSession)

        // Both are nullable, so without either one the broadcast is only logged and nothing is
        // stopped.
        if (context != null && intent != null) {
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                LogRecorder.log("BootBroadcastReceiver.onReceive stop live engine", SessionState.NoSession)
                LiveEngineWorker.stopLiveEngine(context)
            }
        }
    }
}
