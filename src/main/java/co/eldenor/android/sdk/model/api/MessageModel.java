/*
 * Locally stored form of a message: it extends ApiMessage with thirteen fields that live only on
 * the device and names its table through LocallyStored. The nested MessageFields interface carries
 * the annotations for the table name, columns, API property names, defaults, foreign keys, nested
 * lists and indexes. The messages accessor class holds the matching SQL and projections. Fields
 * marked localOnly back the private properties here, and the accessor's toParent does not send
 * them to the API object.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiMessage;

public class MessageModel extends ApiMessage implements LocallyStored {

    /**
     * Each field matches a localOnly column in MessageFields and starts null on a new instance,
     * including one built by the accessor's fromParent.
     */
    private Boolean sendFailed;
    private Boolean encrypted;
    private Boolean decrypting;
    private Boolean decryptFailed;
    private String plainContent;
    private String plainCipher;
    private Boolean unread;
    private Long cipherCount;
    private Long attachmentCount;
    private Boolean expired;
    /**
     * starred and pinned are Integer while the other flags here are Boolean; their column default
     * is 0, and the partial indexes on them select value 1.
     */
    private Integer starred;
    private Integer pinned;
    private Boolean callout;

    public Boolean getSendFailed() {
        return this.sendFailed;
    }

    public void setSendFailed(Boolean sendFailed) {
        this.sendFailed = sendFailed;
    }

    public Boolean getEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Boolean getDecrypting() {
        return this.decrypting;
    }

    public void setDecrypting(Boolean decrypting) {
        this.decrypting = decrypting;
    }

    public Boolean getDecryptFailed() {
        return this.decryptFailed;
    }

    public void setDecryptFailed(Boolean decryptFailed) {
        this.decryptFailed = decryptFailed;
    }

    public String getPlainContent() {
        return this.plainContent;
    }

    public void setPlainContent(String plainContent) {
        this.plainContent = plainContent;
    }

    public String getPlainCipher() {
        return this.plainCipher;
    }

    public void setPlainCipher(String plainCipher) {
        this.plainCipher = plainCipher;
    }

    public Boolean getUnread() {
        return this.unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public Long getCipherCount() {
        return this.cipherCount;
    }

    public void setCipherCount(Long cipherCount) {
        this.cipherCount = cipherCount;
    }

    public Long getAttachmentCount() {
        return this.attachmentCount;
    }

    public void setAttachmentCount(Long attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public Boolean getExpired() {
        return this.expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Integer getStarred() {
        return this.starred;
    }

    public void setStarred(Integer starred) {
        this.starred = starred;
    }

    public Integer getPinned() {
        return this.pinned;
    }

    public void setPinned(Integer pinned) {
        this.pinned = pinned;
    }

    public Boolean getCallout() {
        return this.callout;
    }

    public void setCallout(Boolean callout) {
        this.callout = callout;
    }

    /**
     * ApiEntityUtils looks up this row's local id in messages; the name must match getTable and
     * the accessor's getName.
     */
    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "messages");
    }

    @Override
    public String getTable() {
        return "messages";
    }

    /**
     * nested lists the four collections the accessor passes between ApiMessage and MessageModel;
     * parentClass and daoParent name the API type and the access base class the accessor extends.
     */
    @Entity(
            value = "messages",
            parentClass = ApiMessage.class,
            daoParent = MessageAccess.class,
            nested = { "recipients", "attachments", "ciphers", "mentions" }
    )
    @Indexes({
            // Each @Index matches one CREATE INDEX statement in the accessor's
            // getIndexDefinitions, in the same order. A column string may end in ASC or DESC,
            // which becomes part of the key, and where adds a partial-index condition. The
            // not-decrypted index is the only one given an explicit name, and the accessor keys it
            // by that name.
            @Index(columns = {"_id", MessageFields.CONVERSATION_ID}),
            @Index(columns = {MessageFields.CONVERSATION_ID, MessageFields.SENT + " DESC", "created_at ASC", MessageFields.SENT_AT + " ASC"}),
            @Index(columns = "created_at"),
            @Index(
                columns = { "created_at DESC", MessageFields.ENCRYPTED, MessageFields.DECRYPTING, MessageFields.DECRYPT_FAILED, MessageFields.CIPHER_COUNT, "_id" },
                name = "at_orm_messages_created_at_not_decrypted_idx",
                where = MessageFields.ENCRYPTED + " = 1 AND " + MessageFields.DECRYPTING + " = -1 AND " + MessageFields.DECRYPT_FAILED + " = -1 AND " + MessageFields.CIPHER_COUNT + " > 0"
            ),
            @Index(columns = { MessageFields.VALID_UNTIL, MessageFields.EXPIRED}, where = MessageFields.VALID_UNTIL + " IS NOT NULL"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.VALID_UNTIL}, where = MessageFields.VALID_UNTIL + " IS NOT NULL"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.ATTACHMENT_COUNT, MessageFields.ENCRYPTED}, where = MessageFields.ATTACHMENT_COUNT + " > 0"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.STARRED, MessageFields.SENT + " ASC", "created_at DESC", MessageFields.SENT_AT + " DESC" }, where = MessageFields.STARRED + " = 1"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.PINNED, MessageFields.SENT + " ASC", "created_at DESC", MessageFields.SENT_AT + " DESC" }, where = MessageFields.PINNED + " = 1"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.UNREAD, MessageFields.SENT + " DESC", "created_at ASC" }, where = MessageFields.UNREAD + " = 1"),
            @Index(columns = { MessageFields.CONVERSATION_ID, MessageFields.UNREAD, MessageFields.CALLOUT }, where = MessageFields.UNREAD + " = 1"),
    })
    public interface MessageFields extends ServerEntityColumns {

        // value is the API property name and the constant the SQL column; foreignKey names the
        // table whose _id the column references.
        @Field(foreignKey = "conversations", value = "conversation")
        String CONVERSATION_ID = "conversation_id";

        @Field("content")
        String CONTENT = "content";

        @Field("algorithm")
        String ALGORITHM = "algorithm";

        @Field("iv")
        String IV = "iv";

        // saveLocal = false gives from no table column or projection entry, though the accessor
        // still copies it between objects.
        @Field(saveLocal = false, value = "from")
        String FROM = "from";

        @Field(foreignKey = "users", value = "fromUser")
        String FROM_USER_ID = "from_user_id";

        @Field(foreignKey = "contacts", value = "fromContact")
        String FROM_CONTACT_ID = "from_contact_id";

        // columnDefault appears both as the DEFAULT clause in the table definition and as the
        // entry in the accessor's initDefaults.
        @Field(value = "recipientsCount", columnDefault = "0")
        String RECIPIENTS_COUNT = "recipients_count";

        @Field(value = "deliveredCount", columnDefault = "0")
        String DELIVERED_COUNT = "delivered_count";

        @Field(value = "readCount", columnDefault = "0")
        String READ_COUNT = "read_count";

        @Field(value = "sent", columnDefault = "-1")
        String SENT = "sent";

        @Field("sentAt")
        String SENT_AT = "sent_at";

        @Field("validUntil")
        String VALID_UNTIL = "valid_until";

        // localOnly columns are stored and projected like the others but are not set on ApiMessage
        // by toParent.
        @Field(value = "decrypting", columnDefault = "-1", localOnly = true)
        String DECRYPTING = "decrypting";
        @Field(value = "decryptFailed", columnDefault = "-1", localOnly = true)
        String DECRYPT_FAILED = "decrypt_failed";
        @Field(value = "plainContent", localOnly = true)
        String PLAIN_CONTENT = "plain_content";
        @Field(value = "plainCipher", localOnly = true)
        String PLAIN_CIPHER = "plain_cipher";

        // unread defaults to -1 while both unread indexes select only rows equal to 1.
        @Field(value = "unread", columnDefault = "-1", localOnly = true)
        String UNREAD = "unread";
        @Field(value = "cipherCount", columnDefault = "0", localOnly = true)
        String CIPHER_COUNT = "cipher_count";
        @Field(value = "attachmentCount", columnDefault = "0", localOnly = true)
        String ATTACHMENT_COUNT = "attachment_count";
        @Field(value = "expired", columnDefault = "-1", localOnly = true)
        String EXPIRED = "expired";
        @Field(value = "starred", columnDefault = "0", localOnly = true)
        String STARRED = "starred";
        @Field(value = "pinned", columnDefault = "0", localOnly = true)
        String PINNED = "pinned";
        @Field(value = "callout", columnDefault = "-1", localOnly = true)
        String CALLOUT = "callout";
        // Declared last here, yet in the accessor's CREATE TABLE and FULL projection send_failed
        // and encrypted come right after valid_until.
        @Field(value = "sendFailed", columnDefault = "-1", localOnly = true)
        String SEND_FAILED = "send_failed";
        @Field(value = "encrypted", columnDefault = "-1", localOnly = true)
        String ENCRYPTED = "encrypted";
    }
}
