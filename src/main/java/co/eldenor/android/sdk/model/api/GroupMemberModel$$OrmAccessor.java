/*
 * Maps GroupMemberModel to the group_members SQLite table, where each row links a group row to a
 * user row and carries admin and removed flags. It supplies query projections, default values, the
 * CREATE TABLE with two foreign keys, one index on group_id, the default sort order and the table
 * name. It also converts to and from ApiGroupMember. Column names and defaults follow
 * GroupMemberModel.GroupMemberFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.GroupMemberAccess;
import co.eldenor.client.api.ApiGroupMember;

import java.util.HashMap;
import java.util.Map;

public class GroupMemberModel$$OrmAccessor extends GroupMemberAccess {

    public GroupMemberModel$$OrmAccessor (Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections () {

        final Map<ProjectionKind, String[]>    projections = new HashMap<>();

        // LINK has the four shared columns; FULL lists all eight columns in the order of the table
        // definition.
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        projections.put(ProjectionKind.FULL, new String[] {
                "_id", "created_at", "updated_at", "oid", "group_id", "user_id", "admin", "removed"
        });

        return projections;
    }

    @Override
    public Map<String, Object> initDefaults () {

        final Map<String, Object>    defaults = new HashMap<>();

        // These string defaults of "-1" mirror DEFAULT -1 on the admin and removed columns and the
        // columnDefault values in GroupMemberFields.
        defaults.put("admin", "-1");
        defaults.put("removed", "-1");

        return defaults;
    }

    @Override
    public String getTableDefinition() {

        final StringBuilder sql = new StringBuilder ();

        sql.append ("CREATE TABLE group_members(");
        sql.append ("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append ("created_at TEXT,");
        sql.append ("updated_at TEXT,");
        sql.append ("oid TEXT UNIQUE,");
        // The table constraints below declare group_id and user_id as references to the _id
        // columns of groups and users.
        sql.append ("group_id INTEGER,");
        sql.append ("user_id INTEGER,");
        sql.append ("admin INTEGER DEFAULT -1,");
        sql.append ("removed INTEGER DEFAULT -1,");
        // SQLite requires table constraints to follow every column definition, so new columns go
        // above these FOREIGN KEY lines. Only the final clause omits its comma.
        sql.append ("FOREIGN KEY (group_id) REFERENCES groups(_id),");
        sql.append ("FOREIGN KEY (user_id) REFERENCES users(_id)");

        sql.append(");");

        return sql.toString();
    }

    @Override
    public Map<String, String> getIndexDefinitions() {

        final Map<String, String>    indexes = new HashMap<>();

        // The map key is the index name and the value is its statement. IF NOT EXISTS lets the
        // statement run again against a database that already has the index without failing.
        indexes.put("at_orm_group_members_group_id_idx",
                "CREATE INDEX IF NOT EXISTS at_orm_group_members_group_id_idx ON group_members(group_id)");

        return indexes;
    }

    @Override
    public ApiGroupMember toParent(GroupMemberModel value) {

        ApiGroupMember   child = null;

        if (value != null) {

            child = new ApiGroupMember();

            child.setRef(value.getRef());
            child.setCreatedAt(value.getCreatedAt());
            child.setUpdatedAt(value.getUpdatedAt());
            child.setId(value.getId());
            child.setDestroy(value.getDestroy());

            // According to GroupMemberFields, group and user are the object properties that the
            // group_id and user_id columns stand for.
            child.setGroup(value.getGroup());
            child.setUser(value.getUser());
            child.setAdmin(value.getAdmin());
            child.setRemoved(value.getRemoved());
        }

        return child;
    }

    @Override
    public GroupMemberModel fromParent(ApiGroupMember value) {

        GroupMemberModel entity = null;

        // Null in gives null out, as in toParent.
        if (value != null) {

            entity = new GroupMemberModel();

            entity.setRef(value.getRef());
            entity.setCreatedAt(value.getCreatedAt());
            entity.setUpdatedAt(value.getUpdatedAt());
            entity.setId(value.getId());
            entity.setDestroy(value.getDestroy());

            entity.setGroup(value.getGroup());
            entity.setUser(value.getUser());
            entity.setAdmin(value.getAdmin());
            entity.setRemoved(value.getRemoved());
        }

        return entity;
    }

    @Override
    public String getDefaultSortOrder() {
        // Sorts by ascending local _id, which with AUTOINCREMENT is insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "group_members";
    }

}
