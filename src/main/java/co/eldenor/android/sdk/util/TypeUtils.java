/*
 * Null-tolerant checks on boxed values, so callers can test Boolean and Long fields read from JSON
 * without unboxing a null.
 */
package co.eldenor.android.sdk.util;

public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Null counts as false.
     */
    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Null is never greater.
     */
    public static boolean isGreaterThan(Long value, long other) {
        return value != null && value > other;
    }
}
