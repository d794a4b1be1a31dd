package co.eldenor.android.sdk.event;

/**
 * The event posted when calls should be put on or taken off hold.
 */
public class HoldCallsEvent {

    public HoldCallsEvent(Long callId, boolean holdCalls) {
        this.callId = callId;
        putOnHold = holdCalls;
    }

    /**
     * Without a call id, getCallId returns null.
     */
    public HoldCallsEvent(boolean holdCalls) {
        putOnHold = holdCalls;
    }

    public boolean hold() {
        return putOnHold;
    }

    public Long getCallId() {
        return callId;
    }

    private Long callId;
    private boolean putOnHold;
}
