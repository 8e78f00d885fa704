// Stand-in for Flutter's io.flutter.FlutterInjector: the process-wide holder of the FlutterLoader.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static FlutterInjector instance;
    private final FlutterLoader flutterLoader;

    private FlutterInjector(FlutterLoader flutterLoader) {
        this.flutterLoader = flutterLoader;
    }

    public static synchronized FlutterInjector instance() {
        if (instance == null) {
            instance = new FlutterInjector(new FlutterLoader());
        }
        return instance;
    }

    /** For tests: the next instance() starts afresh. */
    public static synchronized void reset() {
        instance = null;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
