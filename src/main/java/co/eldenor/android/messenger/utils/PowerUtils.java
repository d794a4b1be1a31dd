/*
 * Static helpers that check for and open settings screens or a device maker's power app. Each
 * check only resolves an intent without starting anything, and each launch catches a missing
 * activity instead of failing.
 */
package co.eldenor.android.messenger.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens the system screens where the user can exempt the app from battery optimization, so that
 * notifications keep arriving while the device sleeps.
 */
public final class PowerUtils {

    private static final String TAG = PowerUtils.class.getName();

    /**
     * The device maker's own power manager app ("App power monitor"), which can put apps to sleep
     * on top of the system's battery optimization.
     */
    private static final String SPECIAL_POWER_PACKAGE = "com.samsung.android.sm";

    private PowerUtils() {}

    /**
     * True when some activity handles the system's battery optimization settings.
     */
    public static boolean canHandleActionBatterySettingsIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Only resolves the intent, so callers can hide the option when no settings screen exists.
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Opens the system details screen of this app, from which its battery use can be set.
     */
    public static void openAppDetailsInSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity to show the app details settings", e);
        }
    }

    /**
     * True when the device maker's power manager app is installed and can be launched.
     */
    public static boolean systemContainsSpecialPowerPackage(Context context) {
        // Needs a launch intent, not just the installed package: a package installed without a
        // launchable activity reports false.
        return context.getPackageManager().getLaunchIntentForPackage(SPECIAL_POWER_PACKAGE) != null;
    }

    /**
     * Launches the device maker's power manager app; false when it is missing or fails to start.
     */
    public static boolean startSystemPowerPackage(Activity activity) {
        // Queried again rather than relying on an earlier check, since the package may have been
        // removed in between.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(SPECIAL_POWER_PACKAGE);
        if (intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Failed to start " + SPECIAL_POWER_PACKAGE, e);
            return false;
        }
    }
}
