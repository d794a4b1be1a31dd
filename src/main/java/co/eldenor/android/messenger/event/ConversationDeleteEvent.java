/*
 * Carries the conversation id and member id of a delete, both final; unlike the create event it
 * takes no exception.
 */
package co.eldenor.android.messenger.event;

public class ConversationDeleteEvent extends BaseEvent {

    private final long mConversationId;
    private final long mMemberId;

    public ConversationDeleteEvent(final long conversationId, final long memberId) {
        mConversationId = conversationId;
        mMemberId = memberId;
    }

    public long getConversationId() {
        return mConversationId;
    }

    public long getMemberId() { return mMemberId; }

}
