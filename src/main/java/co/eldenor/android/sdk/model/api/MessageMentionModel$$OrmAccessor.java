/*
 * Converts message mentions between the API type ApiMessageMention and the locally stored
 * MessageMentionModel. It also describes the message_mentions SQLite table for the
 * MessageMentionAccess base class, which receives the Android Context from the constructor. The
 * overrides give that base class the schema, column projections, defaults, index statements,
 * default ordering and table name. toParent and fromParent copy the same ten properties in
 * opposite directions. Mention column names come from MessageMentionModel.MessageMentionFields,
 * but the index statements spell them out literally, so renaming a column constant needs matching
 * edits in those strings.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.MessageMentionAccess;
import co.eldenor.client.api.ApiMessageMention;

import java.util.HashMap;
import java.util.Map;

public class MessageMentionModel$$OrmAccessor extends MessageMentionAccess {

    public MessageMentionModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> p = new HashMap<ProjectionKind, String[]>();
        // LINK lists only the four bookkeeping columns; FULL repeats them and adds the five
        // mention columns, nine in all.
        p.put(ProjectionKind.LINK, new String[] { "_id", "created_at", "updated_at", "oid" });
        p.put(
                ProjectionKind.FULL,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid",
                        MessageMentionModel.MessageMentionFields.MESSAGE_ID,
                        MessageMentionModel.MessageMentionFields.USER_ID,
                        MessageMentionModel.MessageMentionFields.CALLOUT,
                        MessageMentionModel.MessageMentionFields.START,
                        MessageMentionModel.MessageMentionFields.LENGTH
                });
        return p;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // Empty because no mention column declares a columnDefault, unlike the message accessor,
        // whose defaults mirror its DEFAULT clauses.
        Map<String, Object> d = new HashMap<String, Object>();
        return d;
    }

    @Override
    public String getTableDefinition() {
        // Every column line ends with a comma and the last FOREIGN KEY clause does not, so a new
        // column belongs before the FOREIGN KEY lines or the statement will not parse.
        String definition = "";
        definition += "CREATE TABLE message_mentions(";
        definition += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        definition += "created_at TEXT,";
        definition += "updated_at TEXT,";
        // oid is UNIQUE, so a second row with the same server id violates the constraint, while
        // rows with a NULL oid may coexist because SQLite treats NULLs as distinct.
        definition += "oid TEXT UNIQUE,";
        definition += MessageMentionModel.MessageMentionFields.MESSAGE_ID + " INTEGER,";
        definition += MessageMentionModel.MessageMentionFields.USER_ID + " INTEGER,";
        definition += MessageMentionModel.MessageMentionFields.CALLOUT + " INTEGER,";
        definition += MessageMentionModel.MessageMentionFields.START + " INTEGER,";
        definition += MessageMentionModel.MessageMentionFields.LENGTH + " INTEGER,";
        // Both foreign keys point at the local integer _id of messages and users, not at their
        // server oid.
        definition += "FOREIGN KEY (" + MessageMentionModel.MessageMentionFields.MESSAGE_ID + ") REFERENCES messages(_id),";
        definition += "FOREIGN KEY (" + MessageMentionModel.MessageMentionFields.USER_ID + ") REFERENCES users(_id)";
        definition += ");";
        return definition;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> map = new HashMap<String, String>();
        String definition = null;
        // IF NOT EXISTS lets each statement run again on a database that already has the index;
        // the map key must equal the name inside its statement.
        definition = "CREATE INDEX IF NOT EXISTS at_orm_message_mentions_message_id_start_idx ON message_mentions(message_id,start)";
        map.put("at_orm_message_mentions_message_id_start_idx", definition);
        definition = "CREATE INDEX IF NOT EXISTS at_orm_message_mentions_message_id_user_id_idx ON message_mentions(message_id,user_id)";
        map.put("at_orm_message_mentions_message_id_user_id_idx", definition);
        return map;
    }

    /**
     * A null entity yields null; otherwise a new ApiMessageMention receives each of the ten
     * properties through its setter.
     */
    @Override
    public ApiMessageMention toParent(MessageMentionModel entity) {
        if (entity != null) {
            ApiMessageMention parent = new ApiMessageMention();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setMessage(entity.getMessage());
            parent.setUser(entity.getUser());
            parent.setCallout(entity.getCallout());
            parent.setStart(entity.getStart());
            parent.setLength(entity.getLength());
            return parent;
        } else {
            return null;
        }
    }

    @Override
    public MessageMentionModel fromParent(ApiMessageMention parent) {
        // Mirror of toParent; MessageMentionModel declares no fields of its own, so the returned
        // entity has every property the parent carried.
        if (parent != null) {
            MessageMentionModel entity = new MessageMentionModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setMessage(parent.getMessage());
            entity.setUser(parent.getUser());
            entity.setCallout(parent.getCallout());
            entity.setStart(parent.getStart());
            entity.setLength(parent.getLength());
            return entity;
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows come back in ascending local _id order, which for an AUTOINCREMENT key is insertion
        // order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // Must equal the table name in getTableDefinition and the value returned by
        // MessageMentionModel.getTable.
        return "message_mentions";
    }
}
