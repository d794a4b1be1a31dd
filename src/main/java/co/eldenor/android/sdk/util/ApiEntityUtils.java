/*
 * Parses the numeric local id carried in an ApiEntity's ref string and orders entities by their
 * string id.
 */
package co.eldenor.android.sdk.util;

import co.eldenor.client.api.ApiEntity;

/**
 * Generic ApiEntity utilities
 */
public final class ApiEntityUtils {

    private static final long MIN_LOCAL_ID = 1;

    private ApiEntityUtils() {}

    /**
     * Throws IllegalArgumentException when tableName is blank. Returns null for a blank ref and
     * otherwise parses the ref with extractLocalId.
     */
    public static Long getLocalId( ApiEntity apiEntity, String tableName ) {
        ArgUtils.notBlank( tableName, "table" );

        if ( StringUtils.isBlank( apiEntity.getRef() ) ) {
            return null;
        }
        return extractLocalId( apiEntity.getRef() );
    }

    /**
     * Extract the local id which is sent as a ref with REST calls
     */
    public static Long extractLocalId( String ref ) {
        // The local id is the text before the first colon. For example, "42:x" gives 42, while
        // "0:x" fails the minimum of 1 and "x:y" fails parsing, both as IllegalArgumentException.
        int colonIndex = ref.indexOf( ':' );
        if ( colonIndex == -1 ) {
            throw new IllegalArgumentException( "Unable to get local id: invalid ref format" );
        }

        try {
            Long numberVal = Long.valueOf( ref.substring( 0, colonIndex ) );
            if ( numberVal < MIN_LOCAL_ID ) {
                throw new IllegalArgumentException( "Unable to get local id: extracted value is invalid" );
            }

            return numberVal;
        }
        catch ( NumberFormatException e ) {
            throw new IllegalArgumentException( "Unable to get local id: invalid ref prefix" );
        }
    }

    /**
     * Null entities and null ids both compare as the empty string, so they are equal to each other
     * and sort before any non-empty id.
     */
    public static int compareById( ApiEntity o1, ApiEntity o2 ) {
        String id1 = o1 != null && o1.getId() != null ? o1.getId() : "";
        String id2 = o2 != null && o2.getId() != null ? o2.getId() : "";
        return id1.compareTo( id2 );
    }
}
