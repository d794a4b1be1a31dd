package co.eldenor.android.messenger.event;

import co.eldenor.android.sdk.model.api.MessageAttachmentModel;

import java.util.List;

/**
 * An event representing the fetching of attachment service models from the database.
 */
public class AttachmentModelsFetchEvent extends BaseEvent {

    private final Long messageId;
    private final List<MessageAttachmentModel> attachments;

    /**
     * Construct a new event representing a service models fetch result.
     * @param messageId the id of the message that these attachments belong to
     * @param attachments a list of the related attachment models
     * @param exception any related exception
     */
    public AttachmentModelsFetchEvent(Long messageId, List<MessageAttachmentModel> attachments, Exception exception) {
        // Exception may be null on success. Callers check it before trusting the other fields.
        super.setException(exception);
        // Lets subscribers match the attachments to the message they asked for.
        this.messageId = messageId;
        this.attachments = attachments;
    }

    /**
     * Gets the message id
     * @return the message id
     */
    public Long getMessageId() { return messageId; }

    /**
     * Get the attachment models
     * @return a list of attachments
     */
    public List<MessageAttachmentModel> getAttachments() { return attachments; }

}
