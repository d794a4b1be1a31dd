/*
 * Null-tolerant checks over ContentValues entries. The comparisons return false when the container
 * is null, the key is absent or the value is null. The emptiness tests return true in those cases.
 * nullIfBlankString rewrites a blank string entry to NULL in place.
 */
package co.eldenor.android.sdk.util;

import android.content.ContentValues;

public final class ContentValuesUtils {

    private ContentValuesUtils() {
    }

    public static boolean isEmpty( ContentValues contentValues ) {
        return ( contentValues == null || contentValues.size() == 0 );
    }

    public static boolean isNotEmpty( ContentValues contentValues ) {
        return ( contentValues != null && contentValues.size() > 0 );
    }

    /**
     * A field holding null or an empty string counts as empty, but a whitespace-only string does
     * not.
     */
    public static boolean isFieldEmpty( ContentValues contentValues, String key ) {
        return ( contentValues == null || ! contentValues.containsKey( key ) || contentValues.getAsString( key ) == null ||
                contentValues.getAsString( key ).isEmpty() );
    }

    public static boolean isTrue( ContentValues contentValues, String key ) {
        // True only for a stored value of 1, so 0 and -1 both give false.
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsInteger( key ) == 1;
    }

    /**
     * Uses -1 as the false marker, so a stored 0 is false here and also false in isTrue.
     */
    public static boolean isFalseAndNotNull( ContentValues contentValues, String key ) {
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsInteger( key ) != null &&
                contentValues.getAsInteger( key ) == -1;
    }

    public static boolean isGreaterThanOrEqualTo( ContentValues contentValues, String key, long value ) {
        // A null container, a missing key or a null long all give false. For example, value 5 with
        // bound 5 gives true here but false in isGreaterThan.
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsLong( key ) != null &&
                contentValues.getAsLong( key ) >= value;
    }

    public static boolean isGreaterThan( ContentValues contentValues, String key, long value ) {
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsLong( key ) != null &&
                contentValues.getAsLong( key ) > value;
    }

    public static boolean isLessThanOrEqualTo( ContentValues contentValues, String key, long value ) {
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsLong( key ) != null &&
                contentValues.getAsLong( key ) <= value;
    }

    public static boolean isLessThan( ContentValues contentValues, String key, long value ) {
        return contentValues != null && contentValues.containsKey( key ) && contentValues.getAsLong( key ) != null &&
                contentValues.getAsLong( key ) < value;
    }

    /**
     * Unlike the checks above, contentValues must not be null. Only a present, non-null, blank
     * string is replaced with putNull. Other types and non-blank strings are left unchanged.
     */
    public static void nullIfBlankString( ContentValues contentValues, String key ) {
        if ( contentValues.containsKey( key ) ) {
            String val = contentValues.getAsString( key );
            if ( val != null && StringUtils.isBlank( val ) ) {
                contentValues.putNull( key );
            }
        }
    }
}
