/*
 * Writes an Uploads snapshot as JSON to a file from the timer thread, once per change. watch()
 * stores the file and uploads and raises the changed flag. Each synchronized run() lowers that
 * flag and launches a write on the scope using MonitorDispatcher.dispatcher. A run that finds no
 * change cancels the task, so the task lives only while changes keep arriving. pause() and
 * resume() gate only the write itself.
 */
package monitor

import android.util.Log
import com.prinonia.simple_uploader.workmanager.Uploads
import java.io.File
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uploader2.jsonConfig

internal class MonitorTask(private val scope: CoroutineScope) : TimerTask() {

    private lateinit var uploads: Uploads
    private lateinit var monitorFile: File
    /**
     * TimerTask exposes no cancelled state, so it is recorded here; it is set even when
     * super.cancel() returns false.
     */
    private var cancelled = false
    private var changed = false
    private var active = true

    override fun cancel(): Boolean {
        cancelled = true
        return super.cancel()
    }

    fun resume() {
        active = true
    }

    fun pause() {
        active = false
    }

    fun watch(monitorFile: File, uploads: Uploads) {
        this.monitorFile = monitorFile
        this.uploads = uploads
        this.changed = true
    }

    fun isCancelled() = cancelled

    // Writes the latest uploads once per change; a run without changes cancels the task.
    @Synchronized
    override fun run() {
        if (changed) {
            changed = false
            scope.launch {
                withContext(MonitorDispatcher.dispatcher) {
                    Log.d("SimpleUploader :: ", "timer run on schedule and write data on IO, will write to disc ${uploads.listOfUploads.toList().joinToString(",")}")
                    if (active) {
                        monitorFile.writeText(
                            jsonConfig.encodeToString(
                                Uploads.serializer(), uploads
                            )
                        )
                    }
                }
            }
        } else {
            cancel()
        }
    }

}
