// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface: how
// an activity attaches to and detaches from an engine's ActivityAware plug-ins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityControlSurface {
    /**
     * Takes no Lifecycle, which Flutter's attachToActivity also takes.
     */
    void attachToActivity(Activity activity);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();
}
