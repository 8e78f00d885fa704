/*
 * Starts a headless Flutter engine that runs a stored Dart callback, then uses a method channel on
 * that engine to ask Dart for a root file path. startBackgroundService reads the callback handle
 * and posts startFlutter to the main looper; once the loader finishes, executeBackgroundCallback
 * creates the engine, binds the channel to it and runs the callback. Dart then calls back to set
 * the initialized flag. requestRootFilePath returns a flow that sends one request and emits the
 * reply through ResultCallback. The flag, engine and channel live on the single instance from
 * getInstance and are shared by all callers.
 */
package background

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor.DartCallback
import io.flutter.embedding.engine.loader.FlutterLoader
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so getInstance is the only way in and every caller shares one
 * engine, channel and flag.
 */
class BackgroundServicePlugin private constructor() : MethodChannel.MethodCallHandler {


    /**
     * Receives calls that Dart makes on the channel bound in initializeChannel; any method other
     * than the readiness call is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "root_path_request#initialized" -> {
                // The Dart side reports it is ready. From then on startBackgroundService returns
                // early and requestRootFilePath no longer closes on this check.
                initialized.set(true)
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }


    /**
     * Only ever set to true, in onMethodCall, and never reset in this code.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Created only in executeBackgroundCallback and never cleared here.
     */
    private var flutterEngine: FlutterEngine? = null

    /**
     * Null until initializeChannel runs against the new engine's Dart executor.
     */
    private var channel: MethodChannel? = null


    private val isInitialized get() = initialized.get()
    private val isNotInitialized get() = initialized.get().not()


    /**
     * The DartExecutor is passed in as the BinaryMessenger. This is called before the Dart
     * callback is executed, so a handler is already registered when Dart starts sending.
     */
    private fun initializeChannel(binaryMessenger: BinaryMessenger) {
        channel = MethodChannel(binaryMessenger, "com.prinonia.simple_uploader:root_path_request")
        channel?.setMethodCallHandler(this)
    }


    fun startBackgroundService(context: Context) {
        if (isInitialized) return
        val backgroundHandle = PluginPreferences.getBackgroundHandle(context)

        // -1 is the default that PluginPreferences returns when setBackgroundHandle was never
        // called, so there is no Dart callback to run.
        if (backgroundHandle == -1L) {
            return
        }

        // Nothing to do while a background engine already exists
        if (flutterEngine != null) return

        val flutterLoader = FlutterInjector.instance().flutterLoader()

        // FlutterLoader initialization and engine creation are done on the main thread; the same
        // handler later receives the loader's completion callback.
        val myLooper = Looper.getMainLooper();
        val myHandler = Handler(myLooper);

        myHandler.post {
            startFlutter(flutterLoader, context, myHandler, this, backgroundHandle)
        }
    }


    /**
     * A cold flow: each collection sends one request and emits at most one String before
     * completing. An error or notImplemented reply completes the flow empty, without throwing.
     */
    suspend fun requestRootFilePath(context: Context) = channelFlow<String> {
        // Inside this block `channel` is the flow's send channel; the method channel is qualified.
        if (flutterEngine == null) channel.close()
        if (this@BackgroundServicePlugin.channel == null) channel.close()
        if (isNotInitialized) channel.close()
        val result = ResultCallback(this)

        // Ask the Dart side for the root file path on the main thread.
        withContext(Dispatchers.Main) {
            this@BackgroundServicePlugin.channel?.invokeMethod(
                "root_file_path", mapOf(
                    "methodToCallInDart" to PluginPreferences.getMethodNameHandle(context)
                ), result
            )
        }

        // channelFlow ends once its block returns, so this suspends until ResultCallback closes
        // the channel; without it the reply would arrive after the flow had already finished.
        awaitClose {}
    }

    @Suppress("UNCHECKED_CAST")
    private class ResultCallback(private val scope: ProducerScope<*>) : MethodChannel.Result {
        override fun success(result: Any?) {
            val rootPath = result as String
            (scope as ProducerScope<String>).trySendBlocking(rootPath)
            scope.channel.close()
        }

        override fun error(
            errorCode: String,
            errorMessage: String?,
            errorDetails: Any?,
        ) {
            scope.channel.close()
        }

        override fun notImplemented() {
            scope.channel.close()
        }
    }


    companion object {
        /**
         * Volatile together with the synchronized re-check ensures that concurrent first calls
         * create only one instance.
         */
        @Volatile
        private var INSTANCE: BackgroundServicePlugin? = null

        fun getInstance(): BackgroundServicePlugin =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BackgroundServicePlugin().also { INSTANCE = it }
            }


        /**
         * startInitialization begins loading; ensureInitializationCompleteAsync runs the lambda on
         * mainHandler once loading completes.
         */
        private fun startFlutter(
            flutterLoader: FlutterLoader,
            context: Context,
            mainHandler: Handler,
            plugin: BackgroundServicePlugin,
            callbackHandle: Long
        ) {
            flutterLoader.startInitialization(context.applicationContext)

            flutterLoader.ensureInitializationCompleteAsync(
                context,
                null,
                mainHandler
            ) {
                executeBackgroundCallback(plugin, context, callbackHandle, flutterLoader)
            }
        }

        private fun executeBackgroundCallback(
            plugin: BackgroundServicePlugin,
            context: Context,
            callbackHandle: Long,
            flutterLoader: FlutterLoader
        ) {
            // The Dart side may have signalled readiness, or an earlier posted start created the
            // engine, before this posted work ran.
            if (plugin.isInitialized || plugin.flutterEngine != null) {
                return
            }

            // Stored on the plugin so requestRootFilePath can check it and the next start returns
            // early.
            plugin.flutterEngine = FlutterEngine(context)

            // Resolves the stored handle into the Dart callback's information, which DartCallback
            // below needs together with the assets and bundle path.
            val flutterCallback = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
            val appBundlePath = flutterLoader.findAppBundlePath()
            val engine = plugin.flutterEngine

            if (engine != null) {
                val executor = engine.dartExecutor

                plugin.initializeChannel(executor)

                val dartCallback = DartCallback(context.assets, appBundlePath, flutterCallback)
                engine.dartExecutor.executeDartCallback(dartCallback)
            }
        }

    }
}
