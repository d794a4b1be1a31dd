/*
 * Describes the contact_phones table to the storage layer and converts between ContactPhoneModel
 * and ApiContactPhone. The projections, CREATE TABLE text, empty index map and _id sort give the
 * storage side its schema. toParent and fromParent copy nine properties in opposite directions.
 * Column names match ContactPhoneModel.ContactPhoneFields, so any change must appear in both the
 * projections and the table SQL.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ContactPhoneAccess;
import co.eldenor.client.api.ApiContactPhone;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactPhoneModel$$OrmAccessor extends ContactPhoneAccess {

    public ContactPhoneModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections =
                new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        // FULL adds contact_id, type, label and number to the four columns in LINK.
        projections.put(ProjectionKind.FULL, new String[] {"_id", "created_at", "updated_at", "oid", "contact_id", "type", "label", "number"});
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // No phone column declares a default, so nothing is added.
        Map<String, Object> defaults = new HashMap<String, Object>();
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        String sql = "";
        sql += "CREATE TABLE contact_phones(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        // A repeated non-null oid violates this constraint, so the same oid cannot occupy two
        // rows.
        sql += "oid TEXT UNIQUE,";
        sql += "contact_id INTEGER,";
        sql += "type TEXT,";
        sql += "label TEXT,";
        sql += "number TEXT,";
        // contact_id refers to the local contacts._id, not to the contact's oid.
        sql += "FOREIGN KEY (contact_id) REFERENCES contacts(_id)";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // No secondary index is defined for this table.
        Map<String, String> sqls = new HashMap<String, String>();
        return sqls;
    }

    @Override
    public ApiContactPhone toParent(ContactPhoneModel orm) {
        // Null input gives null output; otherwise every copied property lands on a new
        // ApiContactPhone.
        ApiContactPhone result = null;
        if (null != orm) {
            result = new ApiContactPhone();
            result.setRef(orm.getRef());
            result.setCreatedAt(orm.getCreatedAt());
            result.setUpdatedAt(orm.getUpdatedAt());
            result.setId(orm.getId());
            result.setDestroy(orm.getDestroy());
            result.setContact(orm.getContact());
            result.setType(orm.getType());
            result.setLabel(orm.getLabel());
            result.setNumber(orm.getNumber());
        }
        return result;
    }

    @Override
    public ContactPhoneModel fromParent(ApiContactPhone parent) {
        ContactPhoneModel result = null;
        if (null != parent) {
            result = new ContactPhoneModel();
            result.setRef(parent.getRef());
            result.setCreatedAt(parent.getCreatedAt());
            result.setUpdatedAt(parent.getUpdatedAt());
            result.setId(parent.getId());
            result.setDestroy(parent.getDestroy());
            result.setContact(parent.getContact());
            result.setType(parent.getType());
            result.setLabel(parent.getLabel());
            result.setNumber(parent.getNumber());
        }
        return result;
    }

    @Override
    public String getDefaultSortOrder() {
        // _id grows with each insert because of AUTOINCREMENT, so rows come back in local
        // insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "contact_phones";
    }
}
