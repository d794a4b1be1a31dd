/*
 * Reads and writes Bundle extras under shared key names. A null Bundle, an absent key or a blank
 * string is logged as a warning and yields null or the caller's default, never an exception.
 * extractSdkContext chains the user-id lookup into SdkContext.getInstance, so any failure along
 * that path returns null.
 */
package co.eldenor.android.sdk.util;

import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;

public final class BundleUtils {

    private static final String TAG = BundleUtils.class.getName();

    public static final String EXTRA_SDK_USER_ID = "sdk_user_id";
    public static final String EXTRA_ENVIRONMENT_ID = "environment_id";
    public static final String EXTRA_SDK_USER_NAME = "sdk_user_name";

    private BundleUtils() {
    }

    public static String extractSdkUserId( Bundle extras ) {
        return extractStringExtra( extras, EXTRA_SDK_USER_ID );
    }

    public static void insertSdkUserId( Bundle extras, String sdkUserId ) {
        extras.putString( EXTRA_SDK_USER_ID, sdkUserId );
    }

    public static String extractSdkUserName( Bundle extras ) {
        return extractStringExtra( extras, EXTRA_SDK_USER_NAME );
    }

    public static String extractStringExtra( Bundle extras, String key ) {
        // Assigned inside the third condition so the string is fetched once and reused as the
        // return value.
        String val; //Needs to be declared
        if ( extras == null ) {
            Log.w( TAG, "Intent extras were null" );
            return null;
        } else if ( ! extras.containsKey( key ) ) {
            Log.w( TAG, "Field '" + key + "' not found in intent extras" );
            return null;
        } else if ( StringUtils.isBlank( val = extras.getString( key ) ) ) {
            Log.w( TAG, "Field '" + key + "' in intent extras was blank" );
            return null;
        } else {
            return val;
        }
    }

    public static int extractIntExtra( Bundle extras, String key, int defValue ) {
        if ( extras == null ) {
            Log.w( TAG, "Intent extras were null" );
            return defValue;
        } else if ( ! extras.containsKey( key ) ) {
            Log.w( TAG, "Field '" + key + "' not found in intent extras" );
            return defValue;
        } else {
            // The key is known to exist here, so Bundle.getInt falls back to defValue only when
            // the stored value is not an int.
            return extras.getInt( key, defValue );
        }
    }

    public static long extractLongExtra( Bundle extras, String key, long defValue ) {
        if ( extras == null ) {
            Log.w( TAG, "Intent extras were null" );
            return defValue;
        } else if ( ! extras.containsKey( key ) ) {
            Log.w( TAG, "Field '" + key + "' not found in intent extras" );
            return defValue;
        } else {
            // As with ints, defValue comes back only when the present value is not a long.
            return extras.getLong( key, defValue );
        }
    }

    public static SdkContext extractSdkContext( Bundle extras ) {
        String sdkUserId = extractSdkUserId( extras );
        if ( sdkUserId == null ) {
            Log.w( TAG, "Failed to extract sdkUserId from extras" );
            return null;
        }
        // Exceptions from getInstance become null. A null returned by getInstance passes through
        // unchanged.
        try {
            return SdkContext.getInstance( sdkUserId );
        } catch ( Exception e ) {
            Log.w( TAG, "Exception caught while getting SdkContext instance for user id: " + sdkUserId );
            return null;
        }
    }
}
