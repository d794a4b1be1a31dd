/*
 * Declares the one callback that the lock screen module forwards JS lock requests to.
 */
package co.eldenor.android.sdk.calls;

/**
 * Native side of the JS lock screen channel; called when the call UI asks for the screen to be kept
 * on and shown over the lock screen, or releases that request.
 */
public interface LockScreenListener {
    void onLockScreenChange(boolean locked);
}
