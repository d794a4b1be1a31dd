/*
 * Constants for call handling: the meeting base URL, the incoming-call timeout, and request codes
 * for call notification PendingIntents. The distinct request codes keep the accept, reject, end
 * and clean-up intents separate.
 */
package co.eldenor.android.sdk.constants;

public class CallConstants {
    public static final String JITSI_BASE_URL = "https://meet.jit.si/eldenor";
    public static final int INCOMING_CALL_TIMEOUT_LENGTH = 22; // Seconds
    /**
     * 22 seconds × 1000 = 22000 milliseconds.
     */
    public static final int INCOMING_CALL_TIMEOUT_MILLISEC =  INCOMING_CALL_TIMEOUT_LENGTH * 1000;
    public static final int PENDING_INTENT_ACCEPT_CALL_REQUEST_CODE = 1001;
    public static final int PENDING_INTENT_REJECT_CALL_REQUEST_CODE = 1002;
    public static final int PENDING_INTENT_END_CALL_REQUEST_CODE = 1003;
    public static final int PENDING_INTENT_NOTIFY_CLEAN_UP_REQUEST_CODE = 1004;
}
