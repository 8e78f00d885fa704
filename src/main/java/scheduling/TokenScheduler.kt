package scheduling

import I0.A_2
import I0.N_2
import androidx.work.RunnableScheduler
import java.util.concurrent.TimeUnit

class TokenScheduler @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: N_2,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90L),
) {
    private val lock = Any()
    private val pendingTasks: MutableMap<A_2, Runnable> = mutableMapOf()

    fun cancel(token: A_2) {
        // Removing under the lock lets only one concurrent cancel get the task; a token never
        // scheduled does nothing.
        val pendingTask = synchronized(lock) { pendingTasks.remove(token) }

        if (pendingTask != null) {
            runnableScheduler.cancel(pendingTask)
        }
    }

    fun schedule(token: A_2) {
        // Hands the token back to the launcher with reason code 3 once the delay has passed.
        val task = Runnable { launcher.b(token, 3) }

        // Stored before scheduling, so a cancel that comes right after finds the task.
        synchronized(lock) { pendingTasks.put(token, task) }

        runnableScheduler.scheduleWithDelay(delayMillis, task)
    }
}
