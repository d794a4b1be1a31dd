package co.eldenor.android.sdk.event;

import android.os.Bundle;

/**
 * Triggered to start a conference call for a conversation.
 */
public class StartConferenceCallEvent
        extends BaseConferenceCallEvent {

    private Long conversationId;
    private String conversationSubject;

    public StartConferenceCallEvent(
            String sdkUserId,
            final Long conversationId,
            final String conversationSubject,
            String conferenceUserId,
            Long conferenceCallId,
            Long conferenceCallerId) {
        super(sdkUserId, conferenceUserId, conferenceCallId, conferenceCallerId);
        this.conversationId = conversationId;
        this.conversationSubject = conversationSubject;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putString("sdk_user_id", getSdkUserId());
        // Unboxing throws NullPointerException if the call or conversation id is null.
        b.putLong("EXTRAS_CALL_ID", getConferenceCallId());
        // The caller id is written only when present; on read a missing key becomes 0.
        if (getConferenceCallerId() != null)
            b.putLong("EXTRAS_CALLER_ID", getConferenceCallerId());
        b.putString("EXTRAS_CONFERENCE_USER_ID", getConferenceUserId());

        b.putString("EXTRAS_CONVERSATION_NAME", getConversationSubject());
        b.putLong("EXTRAS_CONVERSATION_ID", getConversationId());
        return b;
    }

    /**
     * Get the conversationId used to facilitate the conference call.
     * @return   the id of the Conversation for this call
     */
    public Long getConversationId() { return conversationId; }

    /**
     * Get the subject of the conversation used to facilitate the conference call.
     * @return   the subject of the Conversation for this call
     */
    public String getConversationSubject() { return conversationSubject; }
}
