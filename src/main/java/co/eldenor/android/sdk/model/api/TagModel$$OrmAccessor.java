/*
 * Maps TagModel onto a local SQLite table named tags and converts it to and from the ApiTag type
 * exchanged with the server. These overrides of TagAccess supply several pieces: projections
 * choose which columns a read returns, getTableDefinition and getIndexDefinitions build the
 * schema, and toParent and fromParent copy fields between the two types. The column names used
 * here must agree with TagModel.TagFields and its annotations, because both describe the same
 * table.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.TagAccess;
import co.eldenor.client.api.ApiTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Orm model accessor
 */
public class TagModel$$OrmAccessor extends TagAccess {

    /**
     * Default constructor
     *
     * @param context context
     */
    public TagModel$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * Init projections
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // LINK reads only the four columns shared by every stored entity, which is enough to
        // identify a row. FULL adds every other column in the same order as the CREATE TABLE
        // statement, so a full read returns 13 columns.
        final HashMap<ProjectionKind, String[]> map = new HashMap<>();
        map.put(ProjectionKind.LINK, new String[] { "_id", "created_at", "updated_at", "oid"});
        map.put(ProjectionKind.FULL, new String[] { "_id", "created_at", "updated_at", "oid", "tag_group_id", "owner_id", "user_id", "group_id", "conversation_id", "message_id", "attachment_id", "type", "value"});
        return map;
    }

    /**
     * Init defaults
     */
    @Override
    public Map<String, Object> initDefaults() {
        // No column in the tags table declares a DEFAULT, so there is nothing to pre-fill and the
        // map stays empty.
        return new HashMap<>();
    }

    /**
     * Get create table statement
     */
    @Override
    public String getTableDefinition() {
        // Each relation is stored as an INTEGER holding the _id of the related local row, and a
        // FOREIGN KEY clause at the end names its table. oid is UNIQUE, so at most one row can
        // hold a given oid. Only type and value take their names from TagFields constants, so the
        // other literal names must be kept in step with those constants by hand.
        String sql = "CREATE TABLE tags(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += "oid TEXT UNIQUE,";
        sql += "tag_group_id INTEGER,";
        sql += "owner_id INTEGER,";
        sql += "user_id INTEGER,";
        sql += "group_id INTEGER,";
        sql += "conversation_id INTEGER,";
        sql += "message_id INTEGER,";
        sql += "attachment_id INTEGER,";
        sql += TagModel.TagFields.TYPE + " TEXT,";
        sql += TagModel.TagFields.VALUE + " TEXT,";
        sql += "FOREIGN KEY (tag_group_id) REFERENCES tag_groups(_id),";
        sql += "FOREIGN KEY (owner_id) REFERENCES users(_id),";
        sql += "FOREIGN KEY (user_id) REFERENCES users(_id),";
        sql += "FOREIGN KEY (group_id) REFERENCES groups(_id),";
        sql += "FOREIGN KEY (conversation_id) REFERENCES conversations(_id),";
        sql += "FOREIGN KEY (message_id) REFERENCES messages(_id),";
        // The last clause has no trailing comma because the closing parenthesis follows; appending
        // a column or key after it means adding a comma here first.
        sql += "FOREIGN KEY (attachment_id) REFERENCES message_attachments(_id)";
        sql += ");";
        return sql;
    }

    /**
     * Get create index statements
     */
    @Override
    public Map<String, String> getIndexDefinitions() {
        final Map<String, String> map = new HashMap<>();
        // The map is keyed by index name. IF NOT EXISTS lets each statement run again without
        // failing once the index exists. There is one index per foreign-key column, matching the
        // seven @Index entries on TagFields.
        map.put("at_orm_tags_owner_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_owner_id_idx ON tags(owner_id)");
        map.put("at_orm_tags_user_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_user_id_idx ON tags(user_id)");
        map.put("at_orm_tags_group_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_group_id_idx ON tags(group_id)");
        map.put("at_orm_tags_conversation_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_conversation_id_idx ON tags(conversation_id)");
        map.put("at_orm_tags_message_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_message_id_idx ON tags(message_id)");
        map.put("at_orm_tags_attachment_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_attachment_id_idx ON tags(attachment_id)");
        map.put("at_orm_tags_tag_group_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_tags_tag_group_id_idx ON tags(tag_group_id)");
        return map;
    }

    /**
     * Convert tag model to parent
     */
    @Override
    public ApiTag toParent(TagModel entity) {
        // A null input gives null. tagGroup is not among the copied fields, so a model converted
        // to ApiTag and back loses its tag group.
        ApiTag parent = null;
        if (entity != null) {
            parent = new ApiTag();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setOwner(entity.getOwner());
            parent.setUser(entity.getUser());
            parent.setGroup(entity.getGroup());
            parent.setConversation(entity.getConversation());
            parent.setMessage(entity.getMessage());
            parent.setAttachment(entity.getAttachment());
            parent.setType(entity.getType());
            parent.setValue(entity.getValue());
        }
        return parent;
    }

    /**
     * Convert tag from parent to model
     */
    @Override
    public TagModel fromParent(ApiTag entity) {
        // This mirrors toParent: a null input gives null, and nothing here sets tagGroup, so it
        // stays null on the new model.
        TagModel model = null;
        if (entity != null) {
            model = new TagModel();
            model.setRef(entity.getRef());
            model.setCreatedAt(entity.getCreatedAt());
            model.setUpdatedAt(entity.getUpdatedAt());
            model.setId(entity.getId());
            model.setDestroy(entity.getDestroy());
            model.setOwner(entity.getOwner());
            model.setUser(entity.getUser());
            model.setGroup(entity.getGroup());
            model.setConversation(entity.getConversation());
            model.setMessage(entity.getMessage());
            model.setAttachment(entity.getAttachment());
            model.setType(entity.getType());
            model.setValue(entity.getValue());
        }
        return model;
    }

    /**
     * Get default sort order
     */
    @Override
    public String getDefaultSortOrder() {
        // Sorting by _id ascending lists rows in local insertion order, since AUTOINCREMENT only
        // hands out increasing ids.
        return "_id ASC";
    }

    /**
     * get model name
     */
    @Override
    public String getName() {
        // This must equal the table name in getTableDefinition and the value returned by
        // TagModel.getTable.
        return "tags";
    }
}
