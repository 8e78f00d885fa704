package testing

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.prinonia.flutter.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the Flutter side for tests and the host example: launches MainActivity and talks to its engine. */
class FlutterHost {
    init {
        // The system starts the app's content providers before its activity; WorkManager starts there.
        freshWorkManager()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prinonia.flutter.androidx-startup")
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = activity.flutterEngine!!.dartExecutor.dartSide
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    /** A reply: "success" with its value, an error code with its message, or "notImplemented". */
    data class Answer(val kind: String, val value: Any?)

    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        var answer: Answer? = null
        MethodChannel(dart, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer(errorCode, errorMessage) }
            override fun notImplemented() { answer = Answer("notImplemented", null) }
        })
        waitUntil { answer != null }
        return answer!!
    }

    fun listen(channel: String) {
        EventChannel(dart, channel).receiveBroadcastStream(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(channel to event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(channel to "$errorCode: $errorMessage") }
            override fun endOfStream() {}
        })
        idle()
    }

    fun idle() {
        validatedNetwork()
        ShadowLooper.idleMainLooper()
    }

    /** The device is online: a validated, unmetered network, told to every network callback (WorkManager's too). */
    private fun validatedNetwork() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.toList().forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    companion object {
        /** Each host is a new app process: drops the WorkManager (and androidx.startup's record of it) that an earlier test's app started. */
        fun freshWorkManager() {
            WorkManagerImpl.getInstance()?.cancelAllWork()
            listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
                .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        }
    }

    /** Like waitUntil, but the main looper's clock follows real time, so delayed work (WorkManager's initial delays) comes due. */
    fun runUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            validatedNetwork()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (condition()) return
            check(now < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper, where Flutter delivers messages, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
