/*
 * Describes the conversation_groups table, linking conversation rows to group rows, to the storage
 * layer and converts between ConversationGroupModel and ApiConversationGroup. It supplies column
 * lists per projection kind, a one-entry defaults map, the CREATE TABLE text, one composite index
 * and an _id sort. toParent and fromParent copy eight properties in opposite directions. Names,
 * the removed default and the index columns match ConversationGroupModel.ConversationGroupFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConversationGroupAccess;
import co.eldenor.client.api.ApiConversationGroup;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ConversationGroupModel$$OrmAccessor extends ConversationGroupAccess {

    public ConversationGroupModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections =
                new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        // FULL adds conversation_id, group_id and removed to the four columns in LINK.
        projections.put(ProjectionKind.FULL, new String[] {"_id", "created_at", "updated_at", "oid", "conversation_id", "group_id", "removed"});
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        // Held as a string but matching the DEFAULT -1 on the INTEGER removed column in the table
        // SQL.
        defaults.put("removed", "-1");
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        String sql = "";
        sql += "CREATE TABLE conversation_groups(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += "oid TEXT UNIQUE,";
        sql += "conversation_id INTEGER,";
        sql += "group_id INTEGER,";
        sql += "removed INTEGER DEFAULT -1,";
        // Both ids point at local _id values, one in conversations and one in groups.
        sql += "FOREIGN KEY (conversation_id) REFERENCES conversations(_id),";
        sql += "FOREIGN KEY (group_id) REFERENCES groups(_id)";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> sqls = new HashMap<String, String>();
        String sql;

        // group_id leads, so the index serves WHERE group_id = 7 alone or with conversation_id; a
        // filter on conversation_id alone does not match its leftmost column.
        sql = "CREATE INDEX IF NOT EXISTS at_orm_conversation_groups_group_id_conversation_id_idx ON conversation_groups(group_id,conversation_id)";
        // IF NOT EXISTS lets the statement run again on an existing database without failing.
        sqls.put("at_orm_conversation_groups_group_id_conversation_id_idx", sql);

        return sqls;
    }

    @Override
    public ApiConversationGroup toParent(ConversationGroupModel orm) {
        ApiConversationGroup result = null;
        // Null in returns null; otherwise a new ApiConversationGroup receives each property.
        if (null != orm) {
            result = new ApiConversationGroup();
            result.setRef(orm.getRef());
            result.setCreatedAt(orm.getCreatedAt());
            result.setUpdatedAt(orm.getUpdatedAt());
            result.setId(orm.getId());
            result.setDestroy(orm.getDestroy());
            result.setConversation(orm.getConversation());
            result.setGroup(orm.getGroup());
            result.setRemoved(orm.getRemoved());
        }
        return result;
    }

    @Override
    public ConversationGroupModel fromParent(ApiConversationGroup parent) {
        ConversationGroupModel result = null;
        if (null != parent) {
            result = new ConversationGroupModel();
            result.setRef(parent.getRef());
            result.setCreatedAt(parent.getCreatedAt());
            result.setUpdatedAt(parent.getUpdatedAt());
            result.setId(parent.getId());
            result.setDestroy(parent.getDestroy());
            result.setConversation(parent.getConversation());
            result.setGroup(parent.getGroup());
            result.setRemoved(parent.getRemoved());
        }
        return result;
    }

    @Override
    public String getDefaultSortOrder() {
        // AUTOINCREMENT makes _id order match local insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "conversation_groups";
    }
}
