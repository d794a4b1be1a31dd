/*
 * Reports a conversation creation: the conversation id plus any exception given, which BaseEvent
 * holds.
 */
package co.eldenor.android.messenger.event;

public class ConversationCreateEvent extends BaseEvent {

    private final long mConversationId;

    public ConversationCreateEvent(final long conversationId, final Exception e) {
        super.setException(e);
        mConversationId = conversationId;
    }

    public long getConversationId() {
        return mConversationId;
    }

}
