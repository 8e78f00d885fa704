/*
 * Checks TokenScheduler with a WorkLauncher that only records stop calls as id:reason, while the
 * test moves the paused main looper's clock by hand. Two tokens are scheduled and one cancelled,
 * and cancelling a token never scheduled must neither throw nor stop anything.
 */
package scheduling

import android.os.Looper
import androidx.work.WorkerParameters
import androidx.work.impl.DefaultRunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import androidx.work.impl.model.WorkGenerationalId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TokenSchedulerTest {
    @Test
    fun scheduleStopsTheTokenWithReason3AfterTheDelayUnlessCancelled() {
        val stopped = mutableListOf<String>()
        val launcher = object : WorkLauncher {
            override fun startWork(workSpecId: StartStopToken, runtimeExtras: WorkerParameters.RuntimeExtras?) {}
            override fun stopWork(workSpecId: StartStopToken, reason: Int) { stopped += "${workSpecId.id.workSpecId}:$reason" }
        }
        val scheduler = TokenScheduler(DefaultRunnableScheduler(), launcher)
        fun token(id: String) = StartStopToken(WorkGenerationalId(id, 0))
        val kept = token("kept")
        val cancelled = token("cancelled")

        scheduler.schedule(kept)
        scheduler.schedule(cancelled)
        scheduler.cancel(cancelled)
        scheduler.cancel(token("never scheduled"))
        // After 89 minutes nothing has stopped; one more minute makes 90 and stops only the kept
        // token, with reason 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89))
        assertEquals(listOf<String>(), stopped)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(listOf("kept:3"), stopped)
    }
}
