/*
 * Describes the contacts table to the storage layer and converts between ContactModel and
 * ApiContact. It supplies column lists per projection kind, a defaults map, the CREATE TABLE text,
 * three CREATE INDEX statements keyed by index name and a case-insensitive default sort. toParent
 * and fromParent copy eleven properties in opposite directions. Names, defaults and index columns
 * match the annotations on ContactModel.ContactFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.client.api.ApiContact;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ContactModel$$OrmAccessor extends ContactAccess {

    public ContactModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections =
                new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        // FULL appends the six contact columns to the four shared ones that LINK lists.
        projections.put(ProjectionKind.FULL, new String[] {"_id", "created_at", "updated_at", "oid", "owner_id", "user_id", "display_name", "approved", "messaging_contact", "audit_contact"});
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        // These mirror the DEFAULT clauses in the table SQL, held as strings: approved starts at
        // -1 and the two flags at 0.
        defaults.put("approved", "-1");
        defaults.put("messaging_contact", "0");
        defaults.put("audit_contact", "0");
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        String sql = "";
        sql += "CREATE TABLE contacts(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += "oid TEXT UNIQUE,";
        sql += "owner_id INTEGER,";
        sql += "user_id INTEGER,";
        sql += "display_name TEXT,";
        // A row inserted without approved gets -1, while the two flag columns below get 0.
        sql += "approved INTEGER DEFAULT -1,";
        sql += "messaging_contact INTEGER DEFAULT 0,";
        sql += "audit_contact INTEGER DEFAULT 0,";
        // Both foreign keys point at users._id, so one contact row may reference two local user
        // rows.
        sql += "FOREIGN KEY (owner_id) REFERENCES users(_id),";
        sql += "FOREIGN KEY (user_id) REFERENCES users(_id)";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> sqls = new HashMap<String, String>();
        String sql;

        // SQLite can use a leftmost prefix of a composite index, so this serves WHERE owner_id = 5
        // alone as well as WHERE owner_id = 5 AND messaging_contact = 1.
        sql = "CREATE INDEX IF NOT EXISTS at_orm_contacts_owner_id_messaging_contact_idx ON contacts(owner_id,messaging_contact)";
        // Keyed by index name; IF NOT EXISTS lets the statement run again on a database that
        // already has the index without failing.
        sqls.put("at_orm_contacts_owner_id_messaging_contact_idx", sql);

        // Serves filters on user_id, on user_id with messaging_contact, or on all three columns.
        sql = "CREATE INDEX IF NOT EXISTS at_orm_contacts_user_id_messaging_contact_audit_contact_idx ON contacts(user_id,messaging_contact,audit_contact)";
        sqls.put("at_orm_contacts_user_id_messaging_contact_audit_contact_idx", sql);

        // Leads with user_id like the previous index, but pairs it with display_name, so rows for
        // one user_id can be read in display_name order.
        sql = "CREATE INDEX IF NOT EXISTS at_orm_contacts_user_id_display_name_idx ON contacts(user_id,display_name)";
        sqls.put("at_orm_contacts_user_id_display_name_idx", sql);

        return sqls;
    }

    @Override
    public ApiContact toParent(ContactModel orm) {
        ApiContact result = null;
        // A null model returns null; no partly filled ApiContact is built.
        if (null != orm) {
            result = new ApiContact();
            result.setRef(orm.getRef());
            result.setCreatedAt(orm.getCreatedAt());
            result.setUpdatedAt(orm.getUpdatedAt());
            result.setId(orm.getId());
            result.setDestroy(orm.getDestroy());
            result.setOwner(orm.getOwner());
            result.setUser(orm.getUser());
            result.setDisplayName(orm.getDisplayName());
            result.setApproved(orm.getApproved());
            result.setMessagingContact(orm.getMessagingContact());
            result.setAuditContact(orm.getAuditContact());
        }
        return result;
    }

    @Override
    public ContactModel fromParent(ApiContact parent) {
        ContactModel result = null;
        if (null != parent) {
            result = new ContactModel();
            result.setRef(parent.getRef());
            result.setCreatedAt(parent.getCreatedAt());
            result.setUpdatedAt(parent.getUpdatedAt());
            result.setId(parent.getId());
            result.setDestroy(parent.getDestroy());
            result.setOwner(parent.getOwner());
            result.setUser(parent.getUser());
            result.setDisplayName(parent.getDisplayName());
            result.setApproved(parent.getApproved());
            result.setMessagingContact(parent.getMessagingContact());
            result.setAuditContact(parent.getAuditContact());
        }
        return result;
    }

    @Override
    public String getDefaultSortOrder() {
        // NOCASE puts "alice" before "Bob"; rows whose display_name is null sort first in
        // ascending order.
        return "display_name COLLATE NOCASE ASC";
    }

    @Override
    public String getName() {
        return "contacts";
    }
}
