package co.eldenor.android.messenger.event;

import co.eldenor.android.sdk.model.view.ActiveConversationView;

/**
 * EventBus event for a conversation fetch from the database
 */
public class ConversationFetchEvent extends BaseEvent {

    private final ActiveConversationView mConversation;

    /**
     * The conversation may be unset when the exception is non-null.
     */
    public ConversationFetchEvent(final ActiveConversationView conversation, final Exception exception) {
        super.setException(exception);
        mConversation = conversation;
    }

    /** Get a conversation */
    public ActiveConversationView getConversation() { return mConversation; }

}
