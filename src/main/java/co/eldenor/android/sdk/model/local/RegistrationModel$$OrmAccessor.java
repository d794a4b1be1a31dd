/*
 * Describes the local registrations table to the ORM in the same shape as the environments
 * accessor. It has a three-column LINK projection, a FULL projection in table order, no defaults,
 * no secondary indexes and oldest-first sort by local id.
 */
package co.eldenor.android.sdk.model.local;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.local.RegistrationAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for the local "registrations" table; the columns here must stay equal to the
 * RegistrationFields constants, in the same order in the FULL projection and the table.
 */
public class RegistrationModel$$OrmAccessor extends RegistrationAccess {

    public RegistrationModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "login",
            "email",
            "password_hash",
            "verified",
            "replaced"
        });
        return projectionMap;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // No field declares a column default, so this map stays empty.
        return new HashMap<String, Object>();
    }

    @Override
    public String getTableDefinition() {
        String sql = "CREATE TABLE registrations(";
        // With AUTOINCREMENT a new registration always gets a larger id than any earlier one, so
        // the _id ASC sort gives oldest first.
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += RegistrationModel.RegistrationFields.LOGIN + " TEXT,";
        sql += RegistrationModel.RegistrationFields.EMAIL + " TEXT,";
        sql += RegistrationModel.RegistrationFields.PASSWORD_HASH + " TEXT,";
        // verified and replaced are INTEGER columns, since SQLite has no boolean type.
        sql += RegistrationModel.RegistrationFields.VERIFIED + " INTEGER,";
        // Last column: no trailing comma.
        sql += RegistrationModel.RegistrationFields.REPLACED + " INTEGER";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // Empty map: no index beyond the primary key.
        return new HashMap<String, String>();
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "registrations";
    }
}
