/*
 * Describes the environments table to the ORM: projections, defaults, the CREATE TABLE statement,
 * indexes, default sort and name. Unlike the tag group accessor, it has no ApiEntity conversion
 * and no oid column, since the rows exist only locally. The FULL projection lists columns in table
 * order, so a row read with it lines up with the created columns.
 */
package co.eldenor.android.sdk.model.local;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.local.EnvironmentAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for the local "environments" table; the columns here must stay equal to the
 * EnvironmentFields constants, in the same order in the FULL projection and the table.
 */
public class EnvironmentModel$$OrmAccessor extends EnvironmentAccess {

    public EnvironmentModel$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * Local tables have no oid, so LINK holds only the local id and the timestamps.
     */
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
            "url",
            "client_id",
            "client_secret",
            "name",
            "auth_flow",
            "allow_generic_clients",
            "allow_user_registration",
            "allow_device_registration",
            "allow_password_recovery",
            "supported"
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
        String sql = "CREATE TABLE environments(";
        // AUTOINCREMENT stops ids of deleted rows from being reused, so ascending _id follows
        // insertion order.
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += EnvironmentModel.EnvironmentFields.URL + " TEXT,";
        sql += EnvironmentModel.EnvironmentFields.CLIENT_ID + " TEXT,";
        sql += EnvironmentModel.EnvironmentFields.CLIENT_SECRET + " TEXT,";
        sql += EnvironmentModel.EnvironmentFields.NAME + " TEXT,";
        sql += EnvironmentModel.EnvironmentFields.AUTH_FLOW + " TEXT,";
        // The Boolean settings are stored as INTEGER columns, since SQLite has no boolean type.
        sql += EnvironmentModel.EnvironmentFields.ALLOW_GENERIC_CLIENTS + " INTEGER,";
        sql += EnvironmentModel.EnvironmentFields.ALLOW_USER_REGISTRATION + " INTEGER,";
        sql += EnvironmentModel.EnvironmentFields.ALLOW_DEVICE_REGISTRATION + " INTEGER,";
        sql += EnvironmentModel.EnvironmentFields.ALLOW_PASSWORD_RECOVERY + " INTEGER,";
        // Last column: no trailing comma.
        sql += EnvironmentModel.EnvironmentFields.SUPPORTED + " INTEGER";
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
        // Oldest rows first by local id.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "environments";
    }
}
