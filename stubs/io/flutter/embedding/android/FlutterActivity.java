// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: on create it makes its
// FlutterEngine, attaches itself to the engine's plug-ins and registers the app's plug-ins
// (GeneratedPluginRegistrant, found by reflection as Flutter does); on destroy it detaches and
// destroys the engine. There is no Flutter view: a host plays Dart on
// getFlutterEngine().getDartExecutor().getDartSide().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this, null, false);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            if (isChangingConfigurations()) {
                flutterEngine.getActivityControlSurface().detachFromActivityForConfigChanges();
            } else {
                flutterEngine.getActivityControlSurface().detachFromActivity();
            }
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    }
}
