/*
 * Starts the app in Robolectric as a fresh process would and speaks to its Flutter engine through
 * the Dart side of the engine's messenger. The order of construction matters: process-wide
 * singletons and WorkManager are reset and the startup provider run before MainActivity is built.
 * Replies and events arrive on the main looper, so every wait runs that looper in a poll loop, and
 * each idle step also tells network callbacks that a validated Wi-Fi network is up.
 */
package testing

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import background.BackgroundServicePlugin
import com.prinonia.flutter.MainActivity
import com.prinonia.plugin.live.FlutterCallbackExecutor
import io.flutter.FlutterInjector
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import monitor.UploadMonitor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the Flutter side for tests and the host example: launches MainActivity and talks to its engine. */
class FlutterHost {
    /**
     * Kotlin runs init blocks and property initializers in the order written, so this runs before
     * activity below is built.
     */
    init {
        // Each host is a new app process: the plug-ins' process-wide singletons start afresh.
        FlutterInjector.reset()
        // Each named static field is set to null through reflection; a misspelt name throws
        // NoSuchFieldException.
        clear(FlutterCallbackExecutor::class.java to "instance", BackgroundServicePlugin::class.java to "INSTANCE", UploadMonitor::class.java to "instance")
        // The system starts the app's content providers before its activity; WorkManager starts there.
        freshWorkManager()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prinonia.flutter.androidx-startup")
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = activity.flutterEngine!!.dartExecutor.dartSide
    /**
     * Pairs of channel name and event; errors are stored as code: message strings.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private var capabilities: NetworkCapabilities? = null
    /**
     * Callbacks already told about the network, so each hears it once per registration.
     */
    private val toldNetworkCallbacks = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** A reply: "success" with its value, an error code with its message, or "notImplemented". */
    data class Answer(val kind: String, val value: Any?)

    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        var answer: Answer? = null
        // invokeMethod only queues the call; the reply comes while waitUntil runs the main looper,
        // and since waitUntil throws on timeout the !! after it always holds.
        MethodChannel(dart, channel).invokeMethod(method, arguments, answerTo { answer = it })
        waitUntil { answer != null }
        return answer!!
    }

    fun listen(channel: String) {
        EventChannel(dart, channel).receiveBroadcastStream(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(channel to event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(channel to "$errorCode: $errorMessage") }
            override fun endOfStream() {}
        })
        // One idle lets the listen request reach its handler before the caller goes on.
        idle()
    }

    fun idle() {
        validatedNetwork()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The device is online: a validated, unmetered network, told once to each network callback (WorkManager's too)
     * while it stays registered, as Android tells a callback when it registers.
     */
    private fun validatedNetwork() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // The capabilities are built and set on the shadow on the first call only, then reused.
        val capabilities = capabilities ?: ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(network, it)
            capabilities = it
        }
        val registered = shadowOf(connectivity).networkCallbacks.toList()
        // Dropping callbacks that have unregistered means one that registers again is told again.
        toldNetworkCallbacks.retainAll(registered)
        // add is true only for a callback not yet told, so each new one gets onAvailable and then
        // onCapabilitiesChanged.
        registered.filter { toldNetworkCallbacks.add(it) }.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    companion object {
        /** Each host is a new app process: drops the WorkManager (and androidx.startup's record of it) that an earlier test's app started. */
        fun freshWorkManager() {
            // getInstance answers null when no WorkManager was started, and then nothing is
            // cancelled.
            WorkManagerImpl.getInstance()?.cancelAllWork()
            clear(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
        }

        private fun clear(vararg staticFields: Pair<Class<*>, String>) =
            staticFields.forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }

        /** A MethodChannel.Result that hands each reply on as an Answer. */
        fun answerTo(receive: (Answer) -> Unit) = object : MethodChannel.Result {
            override fun success(result: Any?) = receive(Answer("success", result))
            // errorDetails is dropped; an Answer keeps only code and message.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = receive(Answer(errorCode, errorMessage))
            override fun notImplemented() = receive(Answer("notImplemented", null))
        }

        /** Checks the condition every 10 ms, after each step, until it holds. */
        fun poll(timeoutMs: Long = 20_000, step: () -> Unit = {}, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                step()
                // The condition is checked after each step and before the deadline, so one that
                // holds at the last moment still passes; a timeout throws IllegalStateException
                // with timed out.
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
            }
        }
    }

    /** Like waitUntil, but the main looper's clock follows real time, so delayed work (WorkManager's initial delays) comes due. */
    fun runUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // last starts at the call, so each step moves the looper clock by the real time since the
        // previous step: two steps 15 ms apart advance it 15 ms.
        var last = System.currentTimeMillis()
        poll(timeoutMs, {
            validatedNetwork()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }, condition)
    }

    /** Runs the main looper, where Flutter delivers messages, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = poll(timeoutMs, ::idle, condition)
}
