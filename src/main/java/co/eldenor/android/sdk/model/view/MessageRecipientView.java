/*
 * Carries one row of message_recipients_view as a serializable bean with eight nullable fields,
 * each read and written through a plain getter and setter with no checks. Delivery and read state
 * arrive as flag-and-time pairs. The nested MessageRecipientViewFields interface maps every
 * property name to its snake_case column, while its @Entity ties the view name, VIEW scope, access
 * class and sort together.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.MessageRecipientViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

/**
 * Row of message_recipients_view: one recipient's delivery and read state for a message, with the
 * recipient contact's display name.
 */
public class MessageRecipientView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows keep matching this class; Java serialization refuses a
     * stream whose value differs.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These are three separate ids, and nothing here requires any of them to be set.
     */
    private Long messageId;
    private Long contactId;
    private Long userId;
    /**
     * The delivered and deliveredAt pair, like read and readAt, is set independently, so a true
     * flag may come with a null time; code reading a time should check it for null.
     */
    private Boolean delivered;
    private Date deliveredAt;
    private Boolean read;
    private Date readAt;
    private String displayName;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public Date getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Entity(
        value = "message_recipients_view",
        scope = Scope.VIEW,
        daoParent = MessageRecipientViewAccess.class,
        sort = "_id ASC"
    )
    public interface MessageRecipientViewFields extends ServerEntityColumns {
        @Field("messageId")
        String MESSAGE_ID = "message_id";

        @Field("contactId")
        String CONTACT_ID = "contact_id";

        @Field("userId")
        String USER_ID = "user_id";

        @Field("delivered")
        String DELIVERED = "delivered";

        @Field("deliveredAt")
        String DELIVERED_AT = "delivered_at";

        @Field("read")
        String READ = "read";

        @Field("readAt")
        String READ_AT = "read_at";

        @Field("displayName")
        String DISPLAY_NAME = "display_name";
    }
}
