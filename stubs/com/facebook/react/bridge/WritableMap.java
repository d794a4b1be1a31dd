/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map native code builds for JS.
 */
package com.facebook.react.bridge;

/**
 * This interface declares no put methods, unlike React Native's.
 */
public interface WritableMap extends ReadableMap {
}
