package co.eldenor.android.sdk.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ServiceHelper {

    private ServiceHelper() {
    }

    /**
     * True while a service of the given class is running in this app. The system lists only the
     * caller's own services, which is all this asks about.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
