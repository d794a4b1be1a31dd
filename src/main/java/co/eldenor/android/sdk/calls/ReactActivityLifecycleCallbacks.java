/*
 * Static forwarding of the host activity's lifecycle events to whatever context ReactContextUtils
 * holds at that moment, plus a weak reference to the resumed activity that new intents are
 * delivered with.
 */
package co.eldenor.android.sdk.calls;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

import java.lang.ref.WeakReference;

/**
 * Forwards the lifecycle of the activity hosting the calls view to its React context. Calls made
 * while no React context exists are ignored.
 */
public final class ReactActivityLifecycleCallbacks {

    /**
     * The resumed host activity, which new intents are delivered with.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    private ReactActivityLifecycleCallbacks() {
    }

    public static void onHostResume(Activity activity) {
        // Held weakly, so a finished activity can be collected even if onHostDestroy is never
        // called for it.
        sCurrentActivity = new WeakReference<>(activity);
        ReactContext reactContext = ReactContextUtils.getReactContext();
        if (reactContext != null) {
            reactContext.onHostResume(activity);
        }
    }

    public static void onHostPause(Activity activity) {
        // The activity argument is not used; only the current context is paused.
        ReactContext reactContext = ReactContextUtils.getReactContext();
        if (reactContext != null) {
            reactContext.onHostPause();
        }
    }

    public static void onHostDestroy(Activity activity) {
        // Cleared only for the activity being destroyed, so a later activity that has already
        // resumed stays current.
        if (sCurrentActivity.get() == activity) {
            sCurrentActivity = new WeakReference<>(null);
        }
        ReactContext reactContext = ReactContextUtils.getReactContext();
        if (reactContext != null) {
            reactContext.onHostDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        ReactContext reactContext = ReactContextUtils.getReactContext();
        if (reactContext != null) {
            // The activity passed may be null when none has resumed or the last one was collected.
            reactContext.onNewIntent(sCurrentActivity.get(), intent);
        }
    }
}
