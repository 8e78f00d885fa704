package monitor

import com.prinonia.simple_uploader.workmanager.Uploads
import java.io.File
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

internal class MonitorScheduler(private val scope: CoroutineScope, private val intervalSeconds: Int) {

    private val timer = Timer()
    private var task: MonitorTask? = null
    @Volatile
    private var active = true

    fun startWatching(monitorFile: File, uploads: Uploads) {
        ensureTask(monitorFile, uploads)
    }

    fun resume() {
        active = true
        task?.resume()
    }

    fun pause() {
        active = false
        task?.pause()
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a fresh task is made; its first run is
     * immediate and it starts paused only while monitoring is, so it is given what to watch before
     * it is scheduled. A running task is just given the new uploads to watch. The task's lock is
     * held as its run() holds it, so an idle tick can't cancel it between the check and the watch.
     */
    private fun ensureTask(monitorFile: File, uploads: Uploads) {
        val task = this.task
        synchronized(task ?: this) {
            if (task == null || task.isCancelled()) {
                this.task = MonitorTask(scope).also {
                    it.watch(monitorFile, uploads)
                    if (!active) it.pause()
                    timer.scheduleAtFixedRate(
                        it, 0L, TimeUnit.SECONDS.toMillis(intervalSeconds.toLong())
                    )
                }
            } else {
                task.watch(monitorFile, uploads)
            }
        }
    }

    fun restartWatching(monitorFile: File, uploads: Uploads) {
        // Cancelling forces a new task whose zero delay writes right away.
        task?.cancel()
        startWatching(monitorFile, uploads)
    }

}
