/*
 * Carries a string call ID and a message for a failed call creation; unlike the BaseSdkEvent
 * types, it has no SDK user ID.
 */
package co.eldenor.android.sdk.event;

/**
 * Event describing a failed call creation.
 */
public class CallCreationFailedEvent {

    public CallCreationFailedEvent(String callId, String message) {
        mCallId = callId;
        mMessage = message;
    }

    public String getCallId() {
        return mCallId;
    }

    public String getMessage() {
        return mMessage;
    }

    private String mCallId;
    private String mMessage;
};
