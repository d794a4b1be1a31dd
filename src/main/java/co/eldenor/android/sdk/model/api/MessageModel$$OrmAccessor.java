/*
 * Converts messages between the API type ApiMessage and the locally stored MessageModel, and
 * describes the messages SQLite table for the MessageAccess base class. The overrides give that
 * base class the schema, projections, column defaults, eleven index statements, default ordering
 * and table name. Column names come from MessageModel.MessageFields, except inside the index
 * strings, which spell them literally. The conversion methods move only properties known to
 * ApiMessage, including the nested recipients, attachments, ciphers and mentions lists. As a
 * result, the local-only state declared on MessageModel, such as decryption flags, plain text and
 * counters, is not set by toParent and stays null after fromParent.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.client.api.ApiMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageModel$$OrmAccessor extends MessageAccess {

    public MessageModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> p = new HashMap<ProjectionKind, String[]>();
        // LINK holds only the four bookkeeping columns; FULL adds twenty-five message columns,
        // every local-only one among them, but no from column because that field is not saved
        // locally.
        p.put(ProjectionKind.LINK, new String[] { "_id", "created_at", "updated_at", "oid" });
        p.put(
                ProjectionKind.FULL,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid",
                        MessageModel.MessageFields.CONVERSATION_ID,
                        MessageModel.MessageFields.CONTENT,
                        MessageModel.MessageFields.ALGORITHM,
                        MessageModel.MessageFields.IV,
                        MessageModel.MessageFields.FROM_USER_ID,
                        MessageModel.MessageFields.FROM_CONTACT_ID,
                        MessageModel.MessageFields.RECIPIENTS_COUNT,
                        MessageModel.MessageFields.DELIVERED_COUNT,
                        MessageModel.MessageFields.READ_COUNT,
                        MessageModel.MessageFields.SENT,
                        MessageModel.MessageFields.SENT_AT,
                        MessageModel.MessageFields.VALID_UNTIL,
                        MessageModel.MessageFields.SEND_FAILED,
                        MessageModel.MessageFields.ENCRYPTED,
                        MessageModel.MessageFields.DECRYPTING,
                        MessageModel.MessageFields.DECRYPT_FAILED,
                        MessageModel.MessageFields.PLAIN_CONTENT,
                        MessageModel.MessageFields.PLAIN_CIPHER,
                        MessageModel.MessageFields.UNREAD,
                        MessageModel.MessageFields.CIPHER_COUNT,
                        MessageModel.MessageFields.ATTACHMENT_COUNT,
                        MessageModel.MessageFields.EXPIRED,
                        MessageModel.MessageFields.STARRED,
                        MessageModel.MessageFields.PINNED,
                        MessageModel.MessageFields.CALLOUT
                });
        return p;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // Values are strings and match the DEFAULT clauses of getTableDefinition one for one:
        // counters, starred and pinned start at 0 and the remaining columns here at -1. Changing a
        // default means editing both places and the columnDefault in MessageFields.
        Map<String, Object> d = new HashMap<String, Object>();
        d.put(MessageModel.MessageFields.RECIPIENTS_COUNT, "0");
        d.put(MessageModel.MessageFields.DELIVERED_COUNT, "0");
        d.put(MessageModel.MessageFields.READ_COUNT, "0");
        d.put(MessageModel.MessageFields.SENT, "-1");
        d.put(MessageModel.MessageFields.SEND_FAILED, "-1");
        d.put(MessageModel.MessageFields.ENCRYPTED, "-1");
        d.put(MessageModel.MessageFields.DECRYPTING, "-1");
        d.put(MessageModel.MessageFields.DECRYPT_FAILED, "-1");
        d.put(MessageModel.MessageFields.UNREAD, "-1");
        d.put(MessageModel.MessageFields.CIPHER_COUNT, "0");
        d.put(MessageModel.MessageFields.ATTACHMENT_COUNT, "0");
        d.put(MessageModel.MessageFields.EXPIRED, "-1");
        d.put(MessageModel.MessageFields.STARRED, "0");
        d.put(MessageModel.MessageFields.PINNED, "0");
        d.put(MessageModel.MessageFields.CALLOUT, "-1");
        return d;
    }

    @Override
    public String getTableDefinition() {
        // The column list ends with three FOREIGN KEY clauses, the last without a trailing comma,
        // so new columns go before them.
        String definition = "";
        definition += "CREATE TABLE messages(";
        definition += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        definition += "created_at TEXT,";
        definition += "updated_at TEXT,";
        // oid is UNIQUE, so a second row with the same server id violates the constraint, while
        // several rows with a NULL oid are allowed.
        definition += "oid TEXT UNIQUE,";
        definition += MessageModel.MessageFields.CONVERSATION_ID + " INTEGER,";
        definition += MessageModel.MessageFields.CONTENT + " TEXT,";
        definition += MessageModel.MessageFields.ALGORITHM + " TEXT,";
        definition += MessageModel.MessageFields.IV + " TEXT,";
        definition += MessageModel.MessageFields.FROM_USER_ID + " INTEGER,";
        definition += MessageModel.MessageFields.FROM_CONTACT_ID + " INTEGER,";
        definition += MessageModel.MessageFields.RECIPIENTS_COUNT + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.DELIVERED_COUNT + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.READ_COUNT + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.SENT + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.SENT_AT + " TEXT,";
        definition += MessageModel.MessageFields.VALID_UNTIL + " TEXT,";
        definition += MessageModel.MessageFields.SEND_FAILED + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.ENCRYPTED + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.DECRYPTING + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.DECRYPT_FAILED + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.PLAIN_CONTENT + " TEXT,";
        definition += MessageModel.MessageFields.PLAIN_CIPHER + " TEXT,";
        definition += MessageModel.MessageFields.UNREAD + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.CIPHER_COUNT + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.ATTACHMENT_COUNT + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.EXPIRED + " INTEGER DEFAULT -1,";
        definition += MessageModel.MessageFields.STARRED + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.PINNED + " INTEGER DEFAULT 0,";
        definition += MessageModel.MessageFields.CALLOUT + " INTEGER DEFAULT -1,";
        // conversation_id, from_user_id and from_contact_id reference the local _id of
        // conversations, users and contacts respectively.
        definition += "FOREIGN KEY (" + MessageModel.MessageFields.CONVERSATION_ID + ") REFERENCES conversations(_id),";
        definition += "FOREIGN KEY (" + MessageModel.MessageFields.FROM_USER_ID + ") REFERENCES users(_id),";
        definition += "FOREIGN KEY (" + MessageModel.MessageFields.FROM_CONTACT_ID + ") REFERENCES contacts(_id)";
        definition += ");";
        return definition;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // Each key duplicates the index name inside its statement; IF NOT EXISTS lets a statement
        // run again on an existing database without error.
        Map<String, String> map = new HashMap<String, String>();
        String definition = null;
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages__id_conversation_id_idx ON messages(_id,conversation_id)";
        map.put("at_orm_messages__id_conversation_id_idx", definition);
        // The DESC and ASC markers are part of the key, so listing one conversation by sent
        // descending, then created_at and sent_at ascending, can read rows in index order.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_sent_created_at_sent_at_idx ON messages(conversation_id,sent DESC,created_at ASC,sent_at ASC)";
        map.put("at_orm_messages_conversation_id_sent_created_at_sent_at_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_created_at_idx ON messages(created_at)";
        map.put("at_orm_messages_created_at_idx", definition);
        // Partial index holding only rows with encrypted = 1, decrypting = -1, decrypt_failed = -1
        // and cipher_count above 0. SQLite uses it only when a query's WHERE implies this
        // condition. A row matching the three flags but with cipher_count = 0 is left out.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_created_at_not_decrypted_idx ON messages(created_at DESC,encrypted,decrypting,decrypt_failed,cipher_count,_id) WHERE encrypted = 1 AND decrypting = -1 AND decrypt_failed = -1 AND cipher_count > 0";
        map.put("at_orm_messages_created_at_not_decrypted_idx", definition);
        // Rows with a NULL valid_until are left out of this index and the next one, keeping them
        // small.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_valid_until_expired_idx ON messages(valid_until,expired) WHERE valid_until IS NOT NULL";
        map.put("at_orm_messages_valid_until_expired_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_valid_until_idx ON messages(conversation_id,valid_until) WHERE valid_until IS NOT NULL";
        map.put("at_orm_messages_conversation_id_valid_until_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_attachment_count_encrypted_idx ON messages(conversation_id,attachment_count,encrypted) WHERE attachment_count > 0";
        map.put("at_orm_messages_conversation_id_attachment_count_encrypted_idx", definition);
        // The starred and pinned indexes cover only rows whose column equals 1, so rows still at
        // the default 0 are not indexed.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_starred_sent_created_at_sent_at_idx ON messages(conversation_id,starred,sent ASC,created_at DESC,sent_at DESC) WHERE starred = 1";
        map.put("at_orm_messages_conversation_id_starred_sent_created_at_sent_at_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_pinned_sent_created_at_sent_at_idx ON messages(conversation_id,pinned,sent ASC,created_at DESC,sent_at DESC) WHERE pinned = 1";
        map.put("at_orm_messages_conversation_id_pinned_sent_created_at_sent_at_idx", definition);
        // Both unread indexes are limited to unread = 1; the column default of -1 keeps new rows
        // out of them until the value becomes 1.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_unread_sent_created_at_idx ON messages(conversation_id,unread,sent DESC,created_at ASC) WHERE unread = 1";
        map.put("at_orm_messages_conversation_id_unread_sent_created_at_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_messages_conversation_id_unread_callout_idx ON messages(conversation_id,unread,callout) WHERE unread = 1";
        map.put("at_orm_messages_conversation_id_unread_callout_idx", definition);
        return map;
    }

    /**
     * Null in gives null out. Only properties known to ApiMessage are set, so none of the thirteen
     * local-only fields declared on MessageModel are passed along. The four nested lists go
     * through their setters like any other property.
     */
    @Override
    public ApiMessage toParent(MessageModel entity) {
        if (entity != null) {
            ApiMessage parent = new ApiMessage();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setConversation(entity.getConversation());
            parent.setContent(entity.getContent());
            parent.setAlgorithm(entity.getAlgorithm());
            parent.setIv(entity.getIv());
            parent.setFrom(entity.getFrom());
            // from is passed across even though MessageFields marks it saveLocal = false and the
            // table has no column for it.
            parent.setFromUser(entity.getFromUser());
            parent.setFromContact(entity.getFromContact());
            parent.setRecipientsCount(entity.getRecipientsCount());
            parent.setDeliveredCount(entity.getDeliveredCount());
            parent.setReadCount(entity.getReadCount());
            parent.setSent(entity.getSent());
            parent.setSentAt(entity.getSentAt());
            parent.setValidUntil(entity.getValidUntil());
            parent.setRecipients(entity.getRecipients());
            parent.setAttachments(entity.getAttachments());
            parent.setCiphers(entity.getCiphers());
            parent.setMentions(entity.getMentions());
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Mirror of toParent, also null-preserving; every local-only field of the returned
     * MessageModel, such as encrypted, unread or plainContent, stays null until a caller sets it.
     */
    @Override
    public MessageModel fromParent(ApiMessage parent) {
        if (parent != null) {
            MessageModel entity = new MessageModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setConversation(parent.getConversation());
            entity.setContent(parent.getContent());
            entity.setAlgorithm(parent.getAlgorithm());
            entity.setIv(parent.getIv());
            entity.setFrom(parent.getFrom());
            entity.setFromUser(parent.getFromUser());
            entity.setFromContact(parent.getFromContact());
            entity.setRecipientsCount(parent.getRecipientsCount());
            entity.setDeliveredCount(parent.getDeliveredCount());
            entity.setReadCount(parent.getReadCount());
            entity.setSent(parent.getSent());
            entity.setSentAt(parent.getSentAt());
            entity.setValidUntil(parent.getValidUntil());
            entity.setRecipients(parent.getRecipients());
            entity.setAttachments(parent.getAttachments());
            entity.setCiphers(parent.getCiphers());
            entity.setMentions(parent.getMentions());
            return entity;
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultSortOrder() {
        // Ascending local _id, which for an AUTOINCREMENT key is insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // Must equal the table name in getTableDefinition and MessageModel.getTable.
        return "messages";
    }
}
