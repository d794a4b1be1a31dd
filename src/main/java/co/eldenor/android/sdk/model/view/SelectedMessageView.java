/*
 * Carries one row of selected_messages_view as a serializable bean with nineteen nullable fields,
 * each behind a plain getter and setter that neither checks nor derives anything. The fields fall
 * into groups: send state, expiry, counts, content and decryption state, sender, and the
 * conversation subject. The nested SelectedMessageViewFields interface carries the ORM metadata.
 * Its @Entity names the view, the VIEW scope, the access class and the newest-first sort, and each
 * @Field links a property name to its snake_case column.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.SelectedMessageViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

/**
 * Row of selected_messages_view: a message carrying tags of every selected tag group, with its
 * delivery counts, the sender's display name and the conversation subject.
 */
public class SelectedMessageView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible; Java serialization rejects a stream with
     * another value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * conversationId sits beside conversationSubject, so a single row carries both the
     * conversation's id and its subject.
     */
    private Long conversationId;
    /**
     * sent, sentAt and sendFailed are separate fields set independently, and no check here ties
     * them to each other.
     */
    private Boolean sent;
    private Date sentAt;
    private Boolean sendFailed;
    /**
     * validUntil and expired are separate columns; expired is read as stored and is not recomputed
     * here from validUntil and the current time.
     */
    private Date validUntil;
    private Boolean expired;
    /**
     * attachmentCount is a Long while the three recipient counts are Integer, so arithmetic mixing
     * them widens to long. Unboxing any null count throws a NullPointerException.
     */
    private Long attachmentCount;
    /**
     * The three counts are stored as given. For a message to 3 recipients with 2 delivered and 1
     * read, the row holds 3, 2 and 1, and no ratio or percentage is kept.
     */
    private Integer recipientsCount;
    private Integer deliveredCount;
    private Integer readCount;
    /**
     * plainContent sits beside encrypted, decrypting and decryptFailed, but this class does not
     * link them, so it does not decide whether plainContent holds readable text.
     */
    private String plainContent;
    private Boolean encrypted;
    private Boolean decrypting;
    private Boolean decryptFailed;
    /**
     * unread is a single flag for the row, kept separate from readCount.
     */
    private Boolean unread;
    /**
     * fromContactId, fromUserId and fromDisplayName describe the sender, and each may be null
     * independently of the others.
     */
    private Long fromContactId;
    private Long fromUserId;
    private String fromDisplayName;
    private String conversationSubject;

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Boolean getSendFailed() {
        return sendFailed;
    }

    public void setSendFailed(Boolean sendFailed) {
        this.sendFailed = sendFailed;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Long getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(Long attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public Integer getRecipientsCount() {
        return recipientsCount;
    }

    public void setRecipientsCount(Integer recipientsCount) {
        this.recipientsCount = recipientsCount;
    }

    public Integer getDeliveredCount() {
        return deliveredCount;
    }

    public void setDeliveredCount(Integer deliveredCount) {
        this.deliveredCount = deliveredCount;
    }

    public Integer getReadCount() {
        return readCount;
    }

    public void setReadCount(Integer readCount) {
        this.readCount = readCount;
    }

    public String getPlainContent() {
        return plainContent;
    }

    public void setPlainContent(String plainContent) {
        this.plainContent = plainContent;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Boolean getDecrypting() {
        return decrypting;
    }

    public void setDecrypting(Boolean decrypting) {
        this.decrypting = decrypting;
    }

    public Boolean getDecryptFailed() {
        return decryptFailed;
    }

    public void setDecryptFailed(Boolean decryptFailed) {
        this.decryptFailed = decryptFailed;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public Long getFromContactId() {
        return fromContactId;
    }

    public void setFromContactId(Long fromContactId) {
        this.fromContactId = fromContactId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public String getConversationSubject() {
        return conversationSubject;
    }

    public void setConversationSubject(String conversationSubject) {
        this.conversationSubject = conversationSubject;
    }

    @Entity(
        value = "selected_messages_view",
        scope = Scope.VIEW,
        daoParent = SelectedMessageViewAccess.class,
        sort = "created_at DESC"
    )
    public interface SelectedMessageViewFields extends ServerEntityColumns {
        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";

        @Field("sent")
        String SENT = "sent";

        @Field("sentAt")
        String SENT_AT = "sent_at";

        @Field("sendFailed")
        String SEND_FAILED = "send_failed";

        @Field("validUntil")
        String VALID_UNTIL = "valid_until";

        @Field("expired")
        String EXPIRED = "expired";

        @Field("attachmentCount")
        String ATTACHMENT_COUNT = "attachment_count";

        @Field("recipientsCount")
        String RECIPIENTS_COUNT = "recipients_count";

        @Field("deliveredCount")
        String DELIVERED_COUNT = "delivered_count";

        @Field("readCount")
        String READ_COUNT = "read_count";

        @Field("plainContent")
        String PLAIN_CONTENT = "plain_content";

        @Field("encrypted")
        String ENCRYPTED = "encrypted";

        @Field("decrypting")
        String DECRYPTING = "decrypting";

        @Field("decryptFailed")
        String DECRYPT_FAILED = "decrypt_failed";

        @Field("unread")
        String UNREAD = "unread";

        @Field("fromContactId")
        String FROM_CONTACT_ID = "from_contact_id";

        @Field("fromUserId")
        String FROM_USER_ID = "from_user_id";

        @Field("fromDisplayName")
        String FROM_DISPLAY_NAME = "from_display_name";

        @Field("conversationSubject")
        String CONVERSATION_SUBJECT = "conversation_subject";
    }
}
