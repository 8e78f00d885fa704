// Stand-in for Flutter's io.flutter.embedding.engine.loader.FlutterLoader: there is no native
// library to load, so initialization only records that it started and completed; the same
// main-thread and ordering rules apply, and the completion callback is posted to the given handler.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlutterLoader {
    private static final String DEFAULT_FLUTTER_ASSETS_DIR = "flutter_assets";
    private boolean initialized = false;
    private String flutterAssetsDir;

    public FlutterLoader() {
    }

    public void startInitialization(Context applicationContext) {
        if (flutterAssetsDir != null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("startInitialization must be called on the main thread");
        }
        flutterAssetsDir = DEFAULT_FLUTTER_ASSETS_DIR;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (initialized) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ensureInitializationComplete must be called on the main thread");
        }
        if (flutterAssetsDir == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args, Handler callbackHandler, Runnable callback) {
        ensureInitializationComplete(applicationContext, args);
        callbackHandler.post(callback);
    }

    public boolean initialized() {
        return initialized;
    }

    public String findAppBundlePath() {
        return flutterAssetsDir;
    }
}
