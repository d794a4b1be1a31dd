package co.eldenor.android.sdk.event;

import android.os.Bundle;

/**
 * Triggered when the connection has failed to be created.
 */
public class ConnectionCreationFailedEvent
        extends BaseConferenceCallEvent {

    Long conversationId;

    /**
     * A missing conversation id in the bundle becomes 0, not null.
     */
    public ConnectionCreationFailedEvent(Bundle bundle) {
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
}
