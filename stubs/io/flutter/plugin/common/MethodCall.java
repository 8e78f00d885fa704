// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        // Throws in every build, unlike Flutter, which checks this only in debug builds.
        if (method == null) {
            throw new AssertionError("Parameter method must not be null.");
        }
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else {
            // A JSONObject throws here; Flutter reads it.
            throw new ClassCastException();
        }
    }

    public boolean hasArgument(String key) {
        if (arguments == null) {
            return false;
        } else if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        } else {
            throw new ClassCastException();
        }
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
