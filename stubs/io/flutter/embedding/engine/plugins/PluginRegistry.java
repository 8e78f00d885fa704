// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: the plug-ins of one engine.
package io.flutter.embedding.engine.plugins;

/**
 * Lacks Flutter's get(Class) and the Set overloads of add and remove.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    void remove(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
