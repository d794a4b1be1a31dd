/*
 * Describes an incoming conference call, adding the caller display name, conversation ID and
 * subject, and user ID to the base call fields. toBundle and fromBundle use the same seven keys,
 * so an event can be written to a Bundle and rebuilt from it; the caller ID is never stored and
 * stays null.
 */
package co.eldenor.android.sdk.event;

import android.os.Bundle;

/**
 * Message to be sent when there's an incoming phone call
 */
public class IncomingCallEvent
        extends BaseConferenceCallEvent {

    public IncomingCallEvent(String displayName,
                             Long conversationId,
                             String conversationSubject,
                             Long userId,
                             String sdkUserId,
                             String conferenceUserId,
                             Long callId) {
        // No caller ID is known for an incoming call, so null is passed where other conference
        // events supply one.
        super(sdkUserId, conferenceUserId, callId, null);
        this.displayName = displayName;
        this.conversationId = conversationId;
        this.conversationSubject = conversationSubject;
        this.userId = userId;
    }

    /**
     * Uses the explicit constructor rather than the Bundle one, so the caller ID stays null.
     * Missing long keys come back as 0 and missing strings as null.
     */
    public static IncomingCallEvent fromBundle(Bundle bundle) {
        String sdkUserId = bundle.getString("sdk_user_id");
        String displayName = bundle.getString("EXTRAS_DISPLAY_NAME");
        String conversationSubject = bundle.getString("EXTRAS_CONVERSATION_NAME");
        Long conversationId = bundle.getLong("EXTRAS_CONVERSATION_ID");
        Long userId = bundle.getLong("EXTRAS_USER_ID");
        String conferenceUserId = bundle.getString("EXTRAS_CONFERENCE_USER_ID");
        Long callId = bundle.getLong("EXTRAS_CALL_ID");

        return new IncomingCallEvent(displayName, conversationId, conversationSubject, userId, sdkUserId, conferenceUserId, callId);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putString("sdk_user_id", getSdkUserId());
        b.putString("EXTRAS_CONVERSATION_NAME", getConversationSubject());
        b.putString("EXTRAS_DISPLAY_NAME", getDisplayName());
        b.putString("EXTRAS_CONFERENCE_USER_ID", getConferenceUserId());
        // putLong takes a primitive, so the user, call and conversation IDs must be non-null here,
        // or unboxing throws NullPointerException.
        b.putLong("EXTRAS_USER_ID", getUserId());
        b.putLong("EXTRAS_CALL_ID", getConferenceCallId());
        b.putLong("EXTRAS_CONVERSATION_ID", getConversationId());

        return b;
    }


    public String getDisplayName() {
        return displayName;
    }

    public String getConversationSubject() {
        return conversationSubject;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getConversationId() {
        return conversationId;
    }

    private String displayName, conversationSubject;
    private Long conversationId, userId;
}
