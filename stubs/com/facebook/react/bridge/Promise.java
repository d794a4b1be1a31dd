/*
 * Stand-in for React Native's com.facebook.react.bridge.Promise: how a native module method answers a JS
 * call. The caller supplies the implementation.
 */
package com.facebook.react.bridge;

/**
 * Only one reject form is declared, whereas React Native's Promise has several that take codes and
 * messages.
 */
public interface Promise {

    void resolve(Object value);

    void reject(Throwable throwable);
}
