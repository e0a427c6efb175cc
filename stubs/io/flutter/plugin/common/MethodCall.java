// Stand-in for Flutter's Android embedding (no registry serves it): a method call with its arguments
// (null, a value, or a map of strings, doubles, ints and lists, as Flutter's codec delivers them).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter's MethodCall throws here; stub returns null.
        return null;
    }
}
