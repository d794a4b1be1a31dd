/*
 * Argument checks that throw IllegalArgumentException when a condition is false, an argument is
 * null, or a character sequence is blank, with a message naming the argument.
 */
package co.eldenor.android.sdk.util;

public final class ArgUtils {
    private ArgUtils() {
    }

    public static void check( boolean condition, String errorMessage ) {
        if ( ! condition ) {
            throw new IllegalArgumentException( errorMessage );
        }
    }

    public static void notNull( Object arg, String argName ) {
        if ( arg == null ) {
            throw new IllegalArgumentException( argName + " is null" );
        }
    }

    /**
     * Blankness is decided by StringUtils.isBlank, so this covers null as well as empty input.
     */
    public static void notBlank( CharSequence arg, String argName ) {
        if ( StringUtils.isBlank( arg ) ) {
            throw new IllegalArgumentException( argName + " is blank" );
        }
    }
}
