/*
 * Holds the local conversation and message ids of a failed send; either may be null, and the
 * notification adds the conversation id only when present.
 */
package co.eldenor.android.sdk.notification;

public class MessageSendFailedNotificationDetails {

    private Long mConversationId;
    private Long mMessageId;

    public MessageSendFailedNotificationDetails(  Long localConversationId, Long localMessageId ) {



        this.mConversationId = localConversationId;
        this.mMessageId = localMessageId;

    }

    public Long getConversationId() {
        return mConversationId;
    }

    public Long getMessageId() {
        return mMessageId;
    }
}
