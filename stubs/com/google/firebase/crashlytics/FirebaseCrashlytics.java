/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), Google's cloud
 * crash reporting, which needs Google's servers and the google-services configuration. Reports go to the
 * log only.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
    }

    /**
     * The call is ignored here, whereas the real one switches collection on or off and keeps that
     * choice across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
