/*
 * Static holder of a single React context, set by the calls view and read by the lifecycle
 * forwarding and the helpers below; get and set are synchronized on the class.
 */
package co.eldenor.android.sdk.calls;

import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

/**
 * Keeps the React context of the calls view, so code outside the view can reach its native modules
 * and send events to JS.
 */
public final class ReactContextUtils {
    private static final String TAG = "ReactContextUtils";

    private static ReactContext sReactContext;

    private ReactContextUtils() {
    }

    public static synchronized void setReactContext(ReactContext reactContext) {
        sReactContext = reactContext;
    }

    public static synchronized ReactContext getReactContext() {
        return sReactContext;
    }

    /**
     * Returns null while no React context exists (before the calls view is created or after it is
     * disposed).
     */
    public static <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        // Read once, so the null check and the module lookup use the same context even if another
        // thread replaces it in between.
        ReactContext reactContext = getReactContext();
        return reactContext == null ? null : reactContext.getNativeModule(moduleClass);
    }

    /**
     * Sends a device event to JS; without a context the event is dropped.
     */
    public static void emitEvent(ReactContext reactContext, String eventName, Object params) {
        // Uses the context passed in rather than the stored one, so the caller decides which
        // context receives the event.
        if (reactContext == null) {
            Log.w(TAG, "No react context, dropping event " + eventName);
            return;
        }
        reactContext.emitDeviceEvent(eventName, params);
    }
}
