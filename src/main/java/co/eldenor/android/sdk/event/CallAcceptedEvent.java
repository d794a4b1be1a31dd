/*
 * Marks an accepted conference call and adds nothing to the base: all four values pass straight
 * through to BaseConferenceCallEvent.
 */
package co.eldenor.android.sdk.event;

/**
 * Triggered when the call has been accepted.
 */
public class CallAcceptedEvent
        extends BaseConferenceCallEvent {

    public CallAcceptedEvent(String sdkUserId,
                             String conferenceUserId,
                             Long conferenceCallId,
                             Long conferenceCallerId) {
        super(sdkUserId, conferenceUserId, conferenceCallId, conferenceCallerId);
    }
}
