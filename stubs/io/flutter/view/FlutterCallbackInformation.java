// Stand-in for Flutter's io.flutter.view.FlutterCallbackInformation: what a Dart callback handle
// names. There is no Dart VM: the host registers, per handle, the isolate that plays the Dart
// callback; DartExecutor.executeDartCallback runs it with the new engine's Dart-side messenger.
// An unregistered handle looks up to null, as an unknown handle does in Flutter.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();

    /**
     * Flutter's class also has a public callbackClassName field, which this stub leaves out.
     */
    public final String callbackName;
    public final String callbackLibraryPath;
    private final Isolate isolate;

    /** What the Dart side of a background engine does; dartSide is that engine's Dart-side messenger. */
    public interface Isolate {
        void run(BinaryMessenger dartSide);
    }

    private FlutterCallbackInformation(String callbackName, String callbackLibraryPath, Isolate isolate) {
        this.callbackName = callbackName;
        this.callbackLibraryPath = callbackLibraryPath;
        this.isolate = isolate;
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    /** Host side: makes handle name a callback whose isolate runs when a DartCallback for it is executed. */
    public static void register(long handle, String callbackName, String callbackLibraryPath, Isolate isolate) {
        callbacks.put(handle, new FlutterCallbackInformation(callbackName, callbackLibraryPath, isolate));
    }

    public Isolate getIsolate() {
        return isolate;
    }
}
