/*
 * Maps GroupModel to the groups SQLite table, which includes two count columns that exist only
 * locally. It supplies projections, string defaults for shared and the counts, the CREATE TABLE
 * with a foreign key from created_by_user_id to users, no indexes, the default sort order and the
 * table name. It also converts to and from ApiGroup, carrying members between the objects even
 * though members has no column.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.GroupAccess;
import co.eldenor.client.api.ApiGroup;

import java.util.HashMap;
import java.util.Map;

public class GroupModel$$OrmAccessor extends GroupAccess {

    public GroupModel$$OrmAccessor (Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections () {

        final Map<ProjectionKind, String[]>    projections = new HashMap<>();

        // FULL includes the local-only conversation_count and member_count columns, in the same
        // order as the table definition.
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        projections.put(ProjectionKind.FULL, new String[] {
                "_id", "created_at", "updated_at", "oid", "created_by_user_id", "name", "shared",
                "conversation_count", "member_count"
        });

        return projections;
    }

    @Override
    public Map<String, Object> initDefaults () {

        final Map<String, Object>    defaults = new HashMap<>();

        // shared defaults to "-1" and both counts default to "0", mirroring the DEFAULT clauses
        // and the columnDefault values in GroupFields.
        defaults.put("shared", "-1");
        defaults.put("conversation_count", "0");
        defaults.put("member_count", "0");

        return defaults;
    }

    @Override
    public String getTableDefinition() {

        final StringBuilder sql = new StringBuilder ();

        sql.append ("CREATE TABLE groups(");
        sql.append ("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append ("created_at TEXT,");
        sql.append ("updated_at TEXT,");
        sql.append ("oid TEXT UNIQUE,");
        sql.append ("created_by_user_id INTEGER,");
        sql.append ("name TEXT,");
        sql.append ("shared INTEGER DEFAULT -1,");
        sql.append ("conversation_count INTEGER DEFAULT 0,");
        sql.append ("member_count INTEGER DEFAULT 0,");
        // This constraint is kept last because SQLite needs table constraints after the column
        // definitions. A new column goes above it, with its own trailing comma.
        sql.append ("FOREIGN KEY (created_by_user_id) REFERENCES users(_id)");

        sql.append(");");

        return sql.toString();
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        return new HashMap<>();
    }

    @Override
    public ApiGroup toParent(GroupModel value) {

        ApiGroup   child = null;

        if (value != null) {

            child = new ApiGroup();

            child.setRef(value.getRef());
            child.setCreatedAt(value.getCreatedAt());
            child.setUpdatedAt(value.getUpdatedAt());
            child.setId(value.getId());
            child.setDestroy(value.getDestroy());

            // createdBy is the object property behind the created_by_user_id column.
            child.setCreatedBy(value.getCreatedBy());
            child.setName(value.getName());
            child.setShared(value.getShared());
            // members moves between the objects but is not a table column; the @Entity on
            // GroupFields lists it as nested.
            child.setMembers(value.getMembers());
        }

        return child;
    }

    @Override
    public GroupModel fromParent(ApiGroup value) {

        GroupModel entity = null;

        if (value != null) {

            entity = new GroupModel();

            entity.setRef(value.getRef());
            entity.setCreatedAt(value.getCreatedAt());
            entity.setUpdatedAt(value.getUpdatedAt());
            entity.setId(value.getId());
            entity.setDestroy(value.getDestroy());

            entity.setCreatedBy(value.getCreatedBy());
            entity.setName(value.getName());
            entity.setShared(value.getShared());
            // conversationCount and memberCount are localOnly and are not copied, so a GroupModel
            // built here has both as null until they are set. The SQL default of 0 applies only to
            // stored rows.
            entity.setMembers(value.getMembers());
        }

        return entity;
    }

    @Override
    public String getDefaultSortOrder() {
        // Sorts by ascending _id, so groups come back in insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "groups";
    }

}
