// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngineConnectionRegistry: attaches each
// added plug-in to the engine, and ActivityAware ones to the attached activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class FlutterEngineConnectionRegistry implements PluginRegistry, ActivityControlSurface {
    private static final String TAG = "FlutterEngineCxnRegstry";
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<? extends FlutterPlugin>, ActivityAware> activityAwarePlugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;
    private ActivityPluginBinding activityPluginBinding;

    FlutterEngineConnectionRegistry(Context appContext, FlutterEngine flutterEngine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(appContext, flutterEngine, flutterEngine.getDartExecutor());
    }

    void destroy() {
        detachFromActivity();
        removeAll();
    }

    @Override
    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine (" + pluginBinding.getFlutterEngine() + ").");
            return;
        }
        Log.v(TAG, "Adding plugin: " + plugin);
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ActivityAware activityAware = (ActivityAware) plugin;
            activityAwarePlugins.put(plugin.getClass(), activityAware);
            if (activity != null) {
                activityAware.onAttachedToActivity(activityPluginBinding);
            }
        }
    }

    @Override
    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.get(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof ActivityAware) {
            if (activity != null) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            activityAwarePlugins.remove(pluginClass);
        }
        plugin.onDetachedFromEngine(pluginBinding);
        plugins.remove(pluginClass);
    }

    @Override
    public void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
            remove(pluginClass);
        }
        plugins.clear();
    }

    @Override
    public void attachToActivity(Activity activity) {
        if (this.activity != null) {
            detachFromActivity();
        }
        this.activity = activity;
        this.activityPluginBinding = () -> activity;
        for (ActivityAware activityAware : activityAwarePlugins.values()) {
            activityAware.onAttachedToActivity(activityPluginBinding);
        }
    }

    @Override
    public void detachFromActivityForConfigChanges() {
        if (activity == null) {
            Log.e(TAG, "Attempted to detach plugins from an Activity when no Activity was attached.");
            return;
        }
        for (ActivityAware activityAware : activityAwarePlugins.values()) {
            activityAware.onDetachedFromActivityForConfigChanges();
        }
        activity = null;
        activityPluginBinding = null;
    }

    @Override
    public void detachFromActivity() {
        if (activity == null) {
            return;
        }
        for (ActivityAware activityAware : activityAwarePlugins.values()) {
            activityAware.onDetachedFromActivity();
        }
        activity = null;
        activityPluginBinding = null;
    }
}
