/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a map handed between JS and native.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Only toHashMap is declared, whereas React Native's interface also has typed getters such as
 * getString.
 */
public interface ReadableMap {

    HashMap<String, Object> toHashMap();
}
