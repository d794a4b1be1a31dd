/*
 * Maps the message_ciphers SQLite table for MessageCipherModel and converts between that model and
 * ApiMessageCipher. The DAO base class reads the projections and the empty defaults, runs the
 * table and index DDL, and uses toParent/fromParent to copy all eight shared fields. Column names
 * come from MessageCipherModel.MessageCipherFields plus the base _id, created_at, updated_at and
 * oid columns.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.MessageCipherAccess;
import co.eldenor.android.sdk.model.api.MessageCipherModel.MessageCipherFields;
import co.eldenor.client.api.ApiMessageCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies fixed table data to MessageCipherAccess; it keeps no state of its own.
 */
public class MessageCipherModel$$OrmAccessor extends MessageCipherAccess {
    public MessageCipherModel$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * LINK holds the four base columns; FULL adds message_id, key_id, content and algorithm, every
     * column in the table.
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<>();

        /* LINK projection */
        projections.put(ProjectionKind.LINK, new String[] {
                "_id",
                "created_at",
                "updated_at",
                "oid"
        });

        /* FULL projection */
        projections.put(ProjectionKind.FULL, new String[] {
                "_id",
                "created_at",
                "updated_at",
                "oid",
                MessageCipherFields.MESSAGE_ID,
                MessageCipherFields.KEY_ID,
                MessageCipherFields.CONTENT,
                MessageCipherFields.ALGORITHM
        });

        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // No column declares a default, so nothing is filled in on insert and unset columns stay
        // null.
        Map<String, Object> defaults = new HashMap<>();
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        // Each column clause ends in a comma, giving "CREATE TABLE message_ciphers(_id INTEGER
        // PRIMARY KEY AUTOINCREMENT,...algorithm TEXT,".
        String definition = "";
        definition += new StringBuilder().append("CREATE TABLE ").append("message_ciphers").append("(").toString();
        definition += new StringBuilder().append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").toString();
        definition += new StringBuilder().append("created_at").append(" TEXT,").toString();
        definition += new StringBuilder().append("updated_at").append(" TEXT,").toString();
        definition += new StringBuilder().append("oid").append(" TEXT UNIQUE,").toString();
        definition += new StringBuilder().append(MessageCipherFields.MESSAGE_ID).append(" INTEGER,").toString();
        definition += new StringBuilder().append(MessageCipherFields.KEY_ID).append(" INTEGER,").toString();
        definition += new StringBuilder().append(MessageCipherFields.CONTENT).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageCipherFields.ALGORITHM).append(" TEXT,").toString();
        // This first foreign key ends in "),", because another clause follows it.
        definition += new StringBuilder().append("FOREIGN KEY (").append(MessageCipherFields.MESSAGE_ID).append(") REFERENCES ").append("messages").append("(").append("_id").append("),").toString();
        // The last clause has no comma; a clause added after it must move the comma here.
        definition += new StringBuilder().append("FOREIGN KEY (").append(MessageCipherFields.KEY_ID).append(") REFERENCES ").append("keys").append("(").append("_id").append(")").toString();
        definition += ");";
        return definition;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> indexes = new HashMap<>();
        String indexName;
        String indexDefinition;
        // Single-column index on message_id for looking up the ciphers of one message.
        indexName = "at_orm_message_ciphers_message_id_idx";
        indexDefinition = new StringBuilder().append("CREATE INDEX IF NOT EXISTS ").append(indexName).append(" ON ").append("message_ciphers").append("(").toString();
        indexDefinition += MessageCipherFields.MESSAGE_ID;
        indexDefinition += new StringBuilder().append(")").toString();
        indexes.put(indexName, indexDefinition);
        return indexes;
    }

    /**
     * Null in gives null out; unlike the attachment accessor, every model field is shared with the
     * API type, so nothing is left behind.
     */
    @Override
    public ApiMessageCipher toParent(MessageCipherModel child) {
        ApiMessageCipher parent = null;
        if (child != null) {
            parent = new ApiMessageCipher();
            parent.setRef(child.getRef());
            parent.setCreatedAt(child.getCreatedAt());
            parent.setUpdatedAt(child.getUpdatedAt());
            parent.setId(child.getId());
            parent.setDestroy(child.getDestroy());
            parent.setMessage(child.getMessage());
            parent.setKey(child.getKey());
            parent.setContent(child.getContent());
            parent.setAlgorithm(child.getAlgorithm());
        }
        return parent;
    }

    @Override
    public MessageCipherModel fromParent(ApiMessageCipher parent) {
        MessageCipherModel child = null;
        // Returns null for a null parent, otherwise a model carrying all eight copied fields.
        if (parent != null) {
            child = new MessageCipherModel();
            child.setRef(parent.getRef());
            child.setCreatedAt(parent.getCreatedAt());
            child.setUpdatedAt(parent.getUpdatedAt());
            child.setId(parent.getId());
            child.setDestroy(parent.getDestroy());
            child.setMessage(parent.getMessage());
            child.setKey(parent.getKey());
            child.setContent(parent.getContent());
            child.setAlgorithm(parent.getAlgorithm());
        }
        return child;
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows come back in local _id order unless a query gives its own order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // Matches the table name in the DDL and MessageCipherModel.getTable.
        return "message_ciphers";
    }
}
