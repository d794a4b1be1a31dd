/*
 * Carries one row of message_mentions_view as a serializable bean, each private field holding one
 * view column behind a plain getter and setter. The nested MessageMentionsViewFields interface
 * holds the ORM metadata: @Entity names the view, its VIEW scope, access class and sort, and each
 * @Field pairs a Java property name with its snake_case column constant. The _id, created_at,
 * updated_at and oid columns that the accessor also selects are not declared in this file.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.MessageMentionsViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of message_mentions_view: a mention of a user inside a message, located by start and length,
 * with the conversation of the message.
 */
public class MessageMentionsView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible; Java serialization rejects a stream
     * whose value differs.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field uses a wrapper type, so a row may carry null where a primitive would force 0 or
     * false.
     */
    private Long conversationId;
    private Long messageId;
    private Integer start;
    private Integer length;
    private Boolean callout;
    private Long userId;

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Boolean getCallout() {
        return callout;
    }

    public void setCallout(Boolean callout) {
        this.callout = callout;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Entity(
        value = "message_mentions_view",
        scope = Scope.VIEW,
        daoParent = MessageMentionsViewAccess.class,
        sort = "_id ASC"
    )
    public interface MessageMentionsViewFields extends ServerEntityColumns {
        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";

        @Field("messageId")
        String MESSAGE_ID = "message_id";

        @Field("start")
        String START = "start";

        @Field("length")
        String LENGTH = "length";

        @Field("callout")
        String CALLOUT = "callout";

        @Field("userId")
        String USER_ID = "user_id";
    }
}
