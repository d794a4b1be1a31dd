package co.eldenor.android.sdk.event;

/**
 * The event that's posted to indicate an incoming call should be ended.
 */
public class EndIncomingCallEvent {
    /**
     * The call id may be null.
     */
    public EndIncomingCallEvent(Long callId) {
        this.callId = callId;
    }

    public Long getCallId() {
        return callId;
    }

    private Long callId;
}
