/*
 * Answers Android version checks from Build.VERSION.SDK_INT.
 */
package co.eldenor.android.sdk.helper;

import android.os.Build;

public class ApiHelper {

    public static boolean isAPIO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAPIP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * True only on API 26 and 27, the O and O_MR1 levels.
     */
    public static boolean isAPIOreoOnly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
    }

    /**
     * Gives the same answer as isAPIP: true from API 28 (P) upward.
     */
    public static boolean useConnectionService() {
        return isAPIP();
    }
}
