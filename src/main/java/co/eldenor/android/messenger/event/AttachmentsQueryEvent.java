package co.eldenor.android.messenger.event;

import co.eldenor.android.sdk.model.view.ConversationAttachmentView;

import java.util.List;
import java.util.Map;

/**
 * EventBus event for a conversation attachments view query result
 */
public class AttachmentsQueryEvent extends BaseEvent {

    private final Long mConversationId;
    /**
     * Keyed by message id, so a message's attachments can be looked up directly.
     */
    private final Map<Long, List<ConversationAttachmentView>> mAttachments;

    /**
     * Construct a new attachments query event represented in a map structure. The map structure
     * makes it easy to retrieve the list of attachments associated with a certain message
     * @param conversationId the conversation id these attachments are associated with
     * @param attachments a map representation of message id onto a list of attachments
     * @param exception an optional exception payload
     */
    public AttachmentsQueryEvent(final Long conversationId,
                                 final Map<Long, List<ConversationAttachmentView>> attachments,
                                 final Exception exception) {
        // The exception is optional; null means the query succeeded.
        super.setException(exception);
        // Lets subscribers ignore results for a conversation they no longer show.
        mConversationId = conversationId;
        mAttachments = attachments;
    }

    /**
     * Get the conversation id
     * @return the conversation id
     */
    public Long getConversationId() { return mConversationId; }

    /**
     * Get a reference to the attachments map
     * @return a map representation of a message id onto a grouping of related attachments
     */
    public Map<Long, List<ConversationAttachmentView>> getAttachments() { return mAttachments; }

}
