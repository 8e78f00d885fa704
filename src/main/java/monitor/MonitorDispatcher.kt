/*
 * A single daemon thread named upload-monitor runs every coroutine sent to this dispatcher, one at
 * a time in submission order; being a daemon, it does not keep the JVM alive.
 */
package monitor

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * One thread for every change to the monitored uploads, so changes from the plug-in and from the
 * workers never interleave.
 */
object MonitorDispatcher {
    val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { Thread(it, "upload-monitor").apply { isDaemon = true } }
        .asCoroutineDispatcher()
}
