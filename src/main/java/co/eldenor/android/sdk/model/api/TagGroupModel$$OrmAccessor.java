/*
 * Gives the ORM what it needs for the tag_groups table: column lists, defaults, the CREATE TABLE
 * statement, indexes, default sort and table name. toParent and fromParent convert between the
 * local model and ApiEntity. Both copy only ref, timestamps, id and the destroy flag, so key,
 * selected, type and value never leave the local row. Both conversions return null for null input.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.client.api.ApiEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Orm model accessor for "tag_groups". Tag groups have no server form of their own, so the parent
 * type is the plain ApiEntity and only the shared entity fields cross the conversion.
 */
public class TagGroupModel$$OrmAccessor extends TagGroupAccess {

    public TagGroupModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        final HashMap<ProjectionKind, String[]> map = new HashMap<>();
        // LINK holds only the shared ServerEntityColumns, which is enough to identify a row and
        // its server id without reading the tag group's own fields.
        map.put(ProjectionKind.LINK, new String[] { "_id", "created_at", "updated_at", "oid"});
        // Same order as the columns of getTableDefinition.
        map.put(ProjectionKind.FULL, new String[] { "_id", "created_at", "updated_at", "oid", "key", "selected", "type", "value"});
        return map;
    }

    /**
     * The string matches the column default in the table definition.
     */
    @Override
    public Map<String, Object> initDefaults() {
        final Map<String, Object> map = new HashMap<>();
        map.put("selected", "0");
        return map;
    }

    @Override
    public String getTableDefinition() {
        String sql = "CREATE TABLE tag_groups(";
        // AUTOINCREMENT stops ids of deleted rows from being reused. oid UNIQUE allows at most one
        // row per server id, though SQLite lets several rows have a null oid.
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += "oid TEXT UNIQUE,";
        sql += TagGroupModel.TagGroupFields.KEY + " TEXT,";
        sql += TagGroupModel.TagGroupFields.SELECTED + " INTEGER DEFAULT 0,";
        sql += TagGroupModel.TagGroupFields.TYPE + " TEXT,";
        // Last column: no trailing comma.
        sql += TagGroupModel.TagGroupFields.VALUE + " TEXT";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // No secondary indexes are declared; SQLite builds its own index for the UNIQUE oid
        // column.
        return new HashMap<>();
    }

    @Override
    public ApiEntity toParent(TagGroupModel entity) {
        ApiEntity parent = null;
        if (entity != null) {
            parent = new ApiEntity();
            // Both ref and id are copied, so a model turned into a parent and back keeps its
            // identity.
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
        }
        return parent;
    }

    @Override
    public TagGroupModel fromParent(ApiEntity parent) {
        TagGroupModel model = null;
        if (parent != null) {
            model = new TagGroupModel();
            model.setRef(parent.getRef());
            model.setCreatedAt(parent.getCreatedAt());
            model.setUpdatedAt(parent.getUpdatedAt());
            model.setId(parent.getId());
            model.setDestroy(parent.getDestroy());
        }
        return model;
    }

    @Override
    public String getDefaultSortOrder() {
        // Ascending local id lists rows in the order they were inserted.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "tag_groups";
    }
}
