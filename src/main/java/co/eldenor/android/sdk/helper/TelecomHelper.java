/*
 * Holds one process-wide TelecomHelper whose call-state methods, each taking a call id, have empty
 * bodies here.
 */
package co.eldenor.android.sdk.helper;

public class TelecomHelper {

    private static TelecomHelper instance;

    /**
     * Can be assigned only once: a second call throws IllegalStateException, and getInstance
     * returns null before the first call.
     */
    public static void setInstance(TelecomHelper newInstance) {
        if (instance != null) {
            throw new IllegalStateException("Telecom helper has been already assigned");
        }
        instance = newInstance;
    }

    public static TelecomHelper getInstance() {
        return instance;
    }

    public void telecomRinging(Long callId) { }

    public void telecomMissedCall(Long callId) { }

    public void telecomDialing(Long callId) { }

    public void telecomSetCallActive(Long callId) { }

    public void telecomDisconnectConnection(Long callId) { }

    public void telecomRejectCall(Long callId) { }

    public void telecomHoldCall(Long callId) { }

    public void telecomUnHoldCall(Long callId) { }

    public void telecomAnswerCall(Long callId) { }

    public void telecomCancelRingtone(Long callId) { }

    public void telecomDisconnectAllConnections() { }

    /**
     * Takes a session id and a call id; like every method in this class, it does nothing here.
     */
    public void updateCallId(Long sessionId, Long callId) { }
}
