/*
 * Describes the contact_emails table to the storage layer and converts between ContactEmailModel
 * and ApiContactEmail. The projection map, table SQL, empty index map and default sort order give
 * the storage side its column lists and schema text. toParent and fromParent copy the same nine
 * properties in opposite directions. Column names here match the constants in
 * ContactEmailModel.ContactEmailFields, so a renamed or added column must change in the
 * projections and in getTableDefinition together.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ContactEmailAccess;
import co.eldenor.client.api.ApiContactEmail;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactEmailModel$$OrmAccessor extends ContactEmailAccess {

    public ContactEmailModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections =
                new HashMap<ProjectionKind, String[]>();
        // LINK holds only the four shared columns; FULL adds the four email columns in the same
        // order as the CREATE TABLE text.
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        projections.put(ProjectionKind.FULL, new String[] {"_id", "created_at", "updated_at", "oid", "contact_id", "type", "label", "address"});
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // No column here has a column default, so the map is returned empty.
        Map<String, Object> defaults = new HashMap<String, Object>();
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        String sql = "";
        sql += "CREATE TABLE contact_emails(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        // UNIQUE rejects a second row with the same non-null oid, while rows with a null oid never
        // collide with each other.
        sql += "oid TEXT UNIQUE,";
        sql += "contact_id INTEGER,";
        sql += "type TEXT,";
        sql += "label TEXT,";
        sql += "address TEXT,";
        // contact_id holds the local _id of a contacts row, not that contact's oid.
        sql += "FOREIGN KEY (contact_id) REFERENCES contacts(_id)";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> sqls = new HashMap<String, String>();
        return sqls;
    }

    @Override
    public ApiContactEmail toParent(ContactEmailModel orm) {
        // A null model yields null rather than an empty ApiContactEmail; otherwise each property,
        // including ref, id and destroy, is set on a new object.
        ApiContactEmail result = null;
        if (null != orm) {
            result = new ApiContactEmail();
            result.setRef(orm.getRef());
            result.setCreatedAt(orm.getCreatedAt());
            result.setUpdatedAt(orm.getUpdatedAt());
            result.setId(orm.getId());
            result.setDestroy(orm.getDestroy());
            result.setContact(orm.getContact());
            result.setType(orm.getType());
            result.setLabel(orm.getLabel());
            result.setAddress(orm.getAddress());
        }
        return result;
    }

    @Override
    public ContactEmailModel fromParent(ApiContactEmail parent) {
        ContactEmailModel result = null;
        if (null != parent) {
            result = new ContactEmailModel();
            result.setRef(parent.getRef());
            result.setCreatedAt(parent.getCreatedAt());
            result.setUpdatedAt(parent.getUpdatedAt());
            result.setId(parent.getId());
            result.setDestroy(parent.getDestroy());
            result.setContact(parent.getContact());
            result.setType(parent.getType());
            result.setLabel(parent.getLabel());
            result.setAddress(parent.getAddress());
        }
        return result;
    }

    @Override
    public String getDefaultSortOrder() {
        // AUTOINCREMENT keeps _id growing, so this order follows local insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "contact_emails";
    }
}
