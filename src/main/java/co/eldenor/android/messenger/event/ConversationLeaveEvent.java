/*
 * Holds the conversation id and member id for a leave, set once at construction; no exception is
 * recorded.
 */
package co.eldenor.android.messenger.event;

public class ConversationLeaveEvent extends BaseEvent {

    private final long mConversationId;
    private final long mMemberId;

    public ConversationLeaveEvent(final long conversationId, final long memberId) {
        mConversationId = conversationId;
        mMemberId = memberId;
    }

    public long getConversationId() {
        return mConversationId;
    }

    public long getMemberId() { return mMemberId; }

}
