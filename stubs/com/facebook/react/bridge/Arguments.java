/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments. makeNativeMap checks, as the real one
 * does, that every value can cross the bridge (null, Boolean, Number, String, and Maps/Lists/arrays of
 * these) and throws IllegalArgumentException otherwise; the map it returns is a plain JavaOnlyMap.
 */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/**
 * Nested Maps, Lists and arrays are only checked and then kept as the same Java objects, whereas
 * React Native's makeNativeMap turns them into native maps and arrays.
 */
public class Arguments {

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        if (map != null) {
            checkValues(map.values());
        }
        return map == null ? new JavaOnlyMap() : JavaOnlyMap.from(map);
    }

    private static void checkValues(Iterable<?> values) {
        for (Object value : values) {
            if (value == null || value instanceof Boolean || value instanceof Number
                    || value instanceof String) {
                continue;
            }
            if (value instanceof Map) {
                checkValues(((Map<?, ?>) value).values());
            } else if (value instanceof List) {
                checkValues((List<?>) value);
            } else if (value instanceof Object[]) {
                checkValues(java.util.Arrays.asList((Object[]) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
    }
}
