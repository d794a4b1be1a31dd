/*
 * Null-tolerant emptiness checks for object arrays; isNotEmpty is simply the negation of isEmpty.
 */
package co.eldenor.android.sdk.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * True for null or zero length.
     */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }
}
