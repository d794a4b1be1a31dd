/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContext. No JS runtime runs here: the context
 * keeps the native modules registered with it (in place of the bridge's module registry), events sent to JS
 * are logged, and host lifecycle calls have no JS to reach.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private static final String TAG = "ReactContext";

    private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** Stand-in only: registers a module, as the bridge does for the modules of its packages. */
    public synchronized void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getClass(), module);
    }

    public synchronized <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(mNativeModules.get(nativeModuleInterface));
    }

    public void emitDeviceEvent(String eventName, Object data) {
        Log.d(TAG, "No JS runtime, event not delivered: " + eventName);
    }

    public void onHostResume(Activity activity) {
    }

    public void onHostPause() {
    }

    public void onHostDestroy() {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }
}
