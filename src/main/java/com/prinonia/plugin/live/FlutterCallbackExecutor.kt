package com.prinonia.plugin.live

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.audio.CallbackHandleStore
import app.audio.PrinoniaError
import app.session.PrinoniaId
import com.prinonia.plugin.live.logs.LogRecorder
import com.prinonia.plugin.live.logs.SessionState
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a background Flutter engine and uses its method channel to report fatal errors to Dart.
 */
class FlutterCallbackExecutor : MethodChannel.MethodCallHandler {

    companion object {
        // Single shared instance; @Volatile so that threads see the most recent value.
        @Volatile
        private var instance: FlutterCallbackExecutor? = null

        /**
         * Locks the companion so concurrent first calls create only one instance; later calls
         * return that same instance.
         */
        fun getInstance(): FlutterCallbackExecutor {
            synchronized(this) {
                if (instance == null) {
                    instance = FlutterCallbackExecutor()
                }
                return instance!!
            }
        }

        /**
         * Start initialization of the native Android Flutter agent if needed.
         *
         * After [FlutterLoader] completes initialization, the completion listener
         * is called and will start a background isolate.
         */
        private fun startInitialization(
            loader: FlutterLoader,
            context: Context,
            mainThreadHandler: Handler,
            executor: FlutterCallbackExecutor,
            callbackHandle: Long
        ) {
            // The loader must be started before ensureInitializationCompleteAsync, which runs the
            // lambda on mainThreadHandler once loading is done.
            loader.startInitialization(context.applicationContext)
            loader.ensureInitializationCompleteAsync(context, null, mainThreadHandler) {
                runBackgroundIsolate(executor, context, callbackHandle, loader)
            }
        }

        /**
         * Runs on the main thread as the loader's completion callback.
         */
        private fun runBackgroundIsolate(
            executor: FlutterCallbackExecutor,
            context: Context,
            callbackHandle: Long,
            loader: FlutterLoader
        ) {
            // Nothing to do once the background isolate has reported that it is ready
            if (executor.isInitialized() || executor.engine != null) {
                // The isolate has already sent "fatalErrors#initialized", or an earlier posted
                // initialization has created the engine, so no second engine is created.
                return
            }

            // Create the background Flutter Engine and it's associated DartExecutor
            executor.engine = FlutterEngine(context)
            // Resolves the stored handle to the Dart entry point the new isolate will run.
            val flutterCallback = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
            val appBundlePath = loader.findAppBundlePath()
            // The channel handler is registered before the Dart callback starts, so the isolate's
            // "fatalErrors#initialized" call has something to answer it.
            executor.engine?.dartExecutor?.apply {
                executor.initializeMethodChannel(this)
                executeDartCallback(DartExecutor.DartCallback(context.assets, appBundlePath, flutterCallback))
            }
        }
    }

    /**
     * Set only by the "fatalErrors#initialized" call in onMethodCall and never reset.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)

    private fun isInitialized(): Boolean = initialized.get()

    /** True until the background isolate reports that it is ready. */
    fun isNotInitialized(): Boolean = !initialized.get()

    /**
     * Non-null once runBackgroundIsolate has created an engine; startBackgroundIsolate then
     * returns early.
     */
    private var engine: FlutterEngine? = null
    private var backgroundChannel: MethodChannel? = null

    /** Sets up the method channel used to talk to the background isolate. */
    fun initializeMethodChannel(messenger: BinaryMessenger) {
        LogRecorder.log("FlutterCallbackExecutor:initializeMethodChannel --- Initializing method channel for background isolate ---", SessionState.NoSession)

        // This channel name must match the one used on the Dart side, or calls in either direction
        // go unanswered.
        backgroundChannel =
            MethodChannel(messenger, "com.prinonia.live:FatalErrors").apply {
                setMethodCallHandler(this@FlutterCallbackExecutor)
            }
    }

    /** Creates and runs a background isolate to be able to handle SDK callbacks. */
    fun startBackgroundIsolate(context: Context) {
        if (isInitialized()) {
            return
        }

        val callbackHandle = CallbackHandleStore.getBackgroundHandle(context)
        // -1 means no background handle has been stored, so there is no entry point to run.
        if (callbackHandle == -1L) {
            LogRecorder.log("Could not find background handle to create isolate", SessionState.NoSession)
            return
        }

        // Check if the engine is already running
        if (engine != null) {
            LogRecorder.log("Background isolate already started", SessionState.NoSession)
            return
        }

        val loader = FlutterInjector.instance().flutterLoader()
        val mainThreadHandler = Handler(Looper.getMainLooper())
        // Initialization is run on the main thread.
        mainThreadHandler.post {
            startInitialization(loader, context, mainThreadHandler, this, callbackHandle)
        }
    }

    /** Inform Flutter about a fatal error. */
    suspend fun reportFatalError(context: Context, sessionId: PrinoniaId, failureType: PrinoniaError, errorMessage: String) {
        // Each guard below drops the report with only a log line; nothing is queued or retried.
        if (engine == null) {
            LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- handler not registered ---", SessionState.CurrentSession(sessionId))
            return
        }

        if (backgroundChannel == null) {
            LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- backgroundChannel not initialised ---", SessionState.CurrentSession(sessionId))
            return
        }

        if (isNotInitialized()) {
            LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- backgroundChannel has not indicated it is ready to receive events ---", SessionState.CurrentSession(sessionId))
            return
        }

        val callback = ResultCallback(sessionId)
        LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- sending message to background handler ---", SessionState.CurrentSession(sessionId))
        // Flutter channel calls must be made on the platform (main) thread.
        withContext(Dispatchers.Main) {
            backgroundChannel?.invokeMethod(
                "fatalErrors#onFatalError",
                mapOf(
                    "userHandle" to CallbackHandleStore.getUserHandle(context),
                    "prinoniaId" to sessionId.value,
                    "liveFailureType" to failureType.name,
                    "errorMessage" to errorMessage,
                ),
                callback
            )
        }
    }

    /**
     * Only logs the outcome; reportFatalError has already returned and the caller never learns
     * whether Dart handled the error.
     */
    class ResultCallback(private val sessionId: PrinoniaId) : MethodChannel.Result {
        override fun success(result: Any?) {
            LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- Successfully sent result to background handler ---", SessionState.CurrentSession(sessionId))
        }

        override fun error(
            errorCode: String,
            errorMessage: String?,
            errorDetails: Any?
        ) {
            LogRecorder.log(
                "FlutterCallbackExecutor:reportFatalError --- Failed to send result to background handler --- message: $errorMessage, details: $errorDetails",
                SessionState.CurrentSession(sessionId),
            )
        }

        override fun notImplemented() {
            LogRecorder.log("FlutterCallbackExecutor:reportFatalError --- background handler does not implement method ---", SessionState.CurrentSession(sessionId))
        }
    }

    /**
     * "fatalErrors#initialized" is the only method handled; any other name gets notImplemented.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "fatalErrors#initialized" -> {
                LogRecorder.log("FlutterCallbackExecutor:onMethodCall --- background isolate initialized ---", SessionState.NoSession)
                // From here on, reportFatalError sends messages instead of dropping them.
                initialized.set(true)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
