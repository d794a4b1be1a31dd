package co.eldenor.android.sdk.event;

import android.os.Bundle;

/**
 * Triggered when the connection has been created.
 */
public class ConnectionCreatedEvent
        extends BaseConferenceCallEvent {

    Long conversationId;
    /**
     * A missing conversation id reads as 0 rather than null, since Bundle.getLong defaults to 0.
     */
    public ConnectionCreatedEvent(Bundle bundle) {
        super(bundle);
        conversationId = bundle.getLong("EXTRAS_CONVERSATION_ID");
    }

    /**
     * Get the conversationId used to facilitate the conference call.
     * @return   the id of the Conversation for this call
     */
    public Long getConversationId() {
        return conversationId;
    }

    @Override
    public Bundle toBundle() {
        // Writes every field the bundle constructor reads.
        Bundle b = new Bundle();
        b.putString("sdk_user_id", getSdkUserId());
        b.putString("EXTRAS_CONFERENCE_USER_ID", getConferenceUserId());
        if (getConferenceCallId() != null) {
            b.putLong("EXTRAS_CALL_ID", getConferenceCallId());
        }
        if (getConferenceCallerId() != null) {
            b.putLong("EXTRAS_CALLER_ID", getConferenceCallerId());
        }
        if (conversationId != null) {
            b.putLong("EXTRAS_CONVERSATION_ID", conversationId);
        }

        return b;
    }
}
