package app.audio

import android.content.Context
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration.Companion.seconds

/**
 * The cast throws if the service lookup returns null.
 */
fun Context.getConnectivityManager(): ConnectivityManager =
    ContextCompat.getSystemService(this, ConnectivityManager::class.java) as ConnectivityManager

/** Create a flow that emits every 5 seconds and runs [task] on each emission */
fun createPeriodicFlow(task: () -> Unit) = flow {
    while (true) {
        delay(5.seconds)
        emit(Unit)
    }
}.onEach { task() }
