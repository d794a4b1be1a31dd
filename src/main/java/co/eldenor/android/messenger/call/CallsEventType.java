/*
 * String constants naming call failure and caller-joined events.
 */
package co.eldenor.android.messenger.call;

public class CallsEventType {
    public static final String CALL_FAILED = "onCallFailed";
    public static final String CALLER_JOINED = "onCallerJoined";
}
