package co.eldenor.android.sdk.event;

/**
 * Event to notify the GUI layer to switch to another existing call.
 */
public class SwitchCallEvent {
    String clientId;
    String callId;
    Long endedCallId;

    /**
     * @param clientId    client ID of the other existing call
     * @param callId      call ID of the other existing call
     * @param endedCallId call ID of the one just ended
     */
    public SwitchCallEvent(String clientId, String callId, Long endedCallId) {
        // The call id here is a String while the ended call id is a Long.
        this.clientId = clientId;
        this.callId = callId;
        this.endedCallId = endedCallId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCallId() {
        return callId;
    }

    public Long getEndedCallId() {
        return endedCallId;
    }
}
