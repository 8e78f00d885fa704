/*
 * Stops work once a timeout passes. schedule files a runnable with the RunnableScheduler that,
 * after delayMillis (90 minutes by default), asks the WorkLauncher to stop the token's work with
 * the timeout reason. cancel withdraws it. Both methods share a lock-guarded map from token to
 * runnable.
 */
package scheduling

import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

class TokenScheduler @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90L),
) {
    private val lock = Any()
    private val pendingTasks: MutableMap<StartStopToken, Runnable> = mutableMapOf()

    fun cancel(token: StartStopToken) {
        // The entry is taken out under the lock but cancelled outside it; a token with no entry
        // does nothing here.
        val pendingTask = synchronized(lock) { pendingTasks.remove(token) }

        if (pendingTask != null) {
            runnableScheduler.cancel(pendingTask)
        }
    }

    fun schedule(token: StartStopToken) {
        // Hands the token back to the launcher with the timeout stop reason once the delay has passed.
        val task = Runnable { launcher.stopWork(token, WorkInfo.STOP_REASON_TIMEOUT) }

        synchronized(lock) { pendingTasks.put(token, task) }

        runnableScheduler.scheduleWithDelay(delayMillis, task)
    }
}
