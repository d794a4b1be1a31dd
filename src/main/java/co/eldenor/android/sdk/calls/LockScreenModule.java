/*
 * Native module that passes JS lock screen requests to a single listener kept in a static field,
 * moving each call onto the UI thread.
 */
package co.eldenor.android.sdk.calls;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = LockScreenModule.MODULE_NAME)
public class LockScreenModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "LockScreen";

    /**
     * Static, so the listener set by the conference view survives a React context reload; the
     * latest listener replaces the earlier one.
     */
    private static LockScreenListener listener;

    public LockScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static void setListener(LockScreenListener lockScreenListener) {
        listener = lockScreenListener;
    }

    /**
     * Event received from JS when the call UI takes (locked = true) or releases the lock screen.
     * The listener works on the window, so it is called on the UI thread.
     */
    @ReactMethod
    public void onLockScreenChange(final boolean locked) {
        // React methods are not invoked on the UI thread, so the call is moved there before it
        // reaches the listener.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the block runs, not when JS called, so a listener
                // replaced or cleared in between is seen in its newer state.
                if (listener != null) {
                    listener.onLockScreenChange(locked);
                }
            }
        });
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
