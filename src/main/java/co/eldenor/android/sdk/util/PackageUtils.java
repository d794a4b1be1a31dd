package co.eldenor.android.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

public final class PackageUtils {

    private static final String TAG = PackageUtils.class.getName();

    private PackageUtils() {
    }

    /**
     * The app's version name, for example "1.2.3"; null if the package info cannot be read.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * The version name with the version code, for example "1.2.3 (45)"; null if the package info
     * cannot be read.
     */
    public static String getAppVersionFull(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName + " (" + PackageInfoCompat.getLongVersionCode(info) + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to read the app's package info", e);
            return null;
        }
    }
}
