package co.eldenor.android.sdk.event;

/*
 * Event to pass the call ended details from the service to the view layer.
 */
public class CallEndedEvent {

    /**
     * The transaction id is exposed as the call id via getCallId.
     */
    public CallEndedEvent(String message, Long transactionId) {
        mMessage = message;
        mCallId = transactionId;
    }

    public String getMessage() {
        return mMessage;
    }

    public Long getCallId() {
        return mCallId;
    }

    private String mMessage;
    private Long mCallId;
};
