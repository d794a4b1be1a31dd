package co.eldenor.android.messenger.event;

/**
 * An event for when image loading has failed
 */
public class ImageLoadFailedEvent extends BaseEvent {

    private final String mMessage;
    private final Long mAttachmentId;

    /**
     * Both values may be null, since the constructor does no checks.
     */
    public ImageLoadFailedEvent(final Long attachmentId, final String message) {
        mAttachmentId = attachmentId;
        mMessage = message;
    }

    /**
     * Get the attachment id whose image failed to load
     * @return the attachment id
     */
    public Long getAttachmentId() { return mAttachmentId; }

    /**
     * Get the message associated with the failed image load
     * @return the message
     */
    public String getMessage() { return mMessage; }

}
