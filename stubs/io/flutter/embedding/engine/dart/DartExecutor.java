// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: the engine's messenger
// (platform side) and the start of a Dart callback. There is no Dart VM: getDartSide() is the
// messenger end that the host playing Dart uses, and executeDartCallback runs the host's isolate
// registered for the callback handle (see FlutterCallbackInformation.register).
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final DartMessenger platformSide;
    private final DartMessenger dartSide;
    private boolean isApplicationRunning = false;

    public DartExecutor(AssetManager assetManager) {
        DartMessenger[] pipe = DartMessenger.pipe();
        this.platformSide = pipe[0];
        this.dartSide = pipe[1];
    }

    public void executeDartCallback(DartCallback dartCallback) {
        if (isApplicationRunning) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.v(TAG, "Executing Dart callback: " + dartCallback);
        FlutterCallbackInformation.Isolate isolate = dartCallback.callbackHandle.getIsolate();
        isApplicationRunning = true;
        new Handler(Looper.getMainLooper()).post(() -> isolate.run(dartSide));
    }

    /** The other end of this engine's messenger, where the host plays Dart. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        platformSide.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        platformSide.setMessageHandler(channel, handler);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }

        @Override
        public String toString() {
            return "DartCallback( bundle path: " + pathToBundle + ", library path: " + callbackHandle.callbackLibraryPath
                    + ", function: " + callbackHandle.callbackName + " )";
        }
    }
}
