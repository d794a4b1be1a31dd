/*
 * Records a contact being added to a conversation; carries both ids and no exception.
 */
package co.eldenor.android.messenger.event;

public class ConversationAddContactEvent extends BaseEvent {

    private final long mContactId;
    private final long mConversationId;

    /**
     * Arguments go conversation id first, then contact id.
     */
    public ConversationAddContactEvent(final long conversationId, final long contactId) {
        mContactId = contactId;
        mConversationId = conversationId;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getConversationId() {
        return mConversationId;
    }
}
