package co.eldenor.android.sdk.event;

/**
 * An event when a message has been set to read.
 */
public class MessageRead
    extends BaseSdkEvent
{
    /**
     * Create a new instance of a MessageRead event.
     * @param sdkUserId        the SDK user that marked the message as read
     * @param messageId        the id of the message that was read
     */
    public MessageRead(String sdkUserId, long messageId)
    {
        // The message id is stored as given.
        super(sdkUserId);
        mMessageId = messageId;
    }

    public long getMessageId()
    {
        return mMessageId;
    }

    private final long mMessageId;
}
