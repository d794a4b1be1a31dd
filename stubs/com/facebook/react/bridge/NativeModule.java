/*
 * Stand-in for React Native's com.facebook.react.bridge.NativeModule. React Native's JS runtime and native
 * libraries cannot run on a JVM; these bridge stand-ins only let the native modules be created and called
 * from Java.
 */
package com.facebook.react.bridge;

/**
 * Only getName is declared, whereas React Native's interface declares more, such as initialize and
 * invalidate.
 */
public interface NativeModule {

    String getName();
}
