/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: the base of a native
 * module, holding its ReactApplicationContext (see NativeModule).
 */
package com.facebook.react.bridge;

/**
 * Unlike React Native's base class, this one has no getCurrentActivity.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    @Override
    public abstract String getName();
}
