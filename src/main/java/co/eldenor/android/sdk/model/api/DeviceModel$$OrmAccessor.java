/*
 * Maps DeviceModel to the SQLite table devices for the ORM layer inherited from DeviceAccess. It
 * supplies the column lists used for queries, the default column values, the CREATE TABLE
 * statement, an empty index set, the default sort order and the table name. It also converts
 * between DeviceModel and the plain ApiDevice in both directions. The table name, column names and
 * defaults here mirror the @Field constants and columnDefault values in DeviceModel.DeviceFields,
 * so a column change has to be made in both places.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.DeviceAccess;
import co.eldenor.client.api.ApiDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceModel$$OrmAccessor extends DeviceAccess {

    public DeviceModel$$OrmAccessor (Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections () {

        final Map<ProjectionKind, String[]>    projections = new HashMap<>();

        // LINK holds only the four shared identity and timestamp columns. FULL lists every column
        // of the table in the same order as the CREATE TABLE statement below, so a new column must
        // be added here as well as in getTableDefinition.
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        projections.put(ProjectionKind.FULL, new String[] {
                "_id", "created_at", "updated_at", "oid", "name", "platform_name", "platform_version",
                "app_package", "app_version", "push_provider", "push_token", "model", "phone_number",
                "mobile_device_id", "mobile_device_id_hash", "removed", "secret", "synced_at"
        });

        return projections;
    }

    @Override
    public Map<String, Object> initDefaults () {

        final Map<String, Object>    defaults = new HashMap<>();

        // The default is the string "-1". It matches both the SQL DEFAULT -1 on the removed column
        // and columnDefault = "-1" on DeviceFields.REMOVED, so keep all three in step.
        defaults.put("removed", "-1");

        return defaults;
    }

    @Override
    public String getTableDefinition() {

        final StringBuilder sql = new StringBuilder ();

        sql.append ("CREATE TABLE devices(");
        // AUTOINCREMENT makes SQLite hand out strictly increasing _id values that are not reused
        // after deletes. This is what lets getDefaultSortOrder sort by _id to return rows in
        // insertion order.
        sql.append ("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append ("created_at TEXT,");
        sql.append ("updated_at TEXT,");
        // Because of UNIQUE, inserting a second row with an oid already present fails with a
        // constraint error instead of creating a duplicate. Several rows with a NULL oid are still
        // allowed, since SQLite treats NULLs as distinct under UNIQUE.
        sql.append ("oid TEXT UNIQUE,");
        sql.append ("name TEXT,");
        sql.append ("platform_name TEXT,");
        sql.append ("platform_version TEXT,");
        sql.append ("app_package TEXT,");
        sql.append ("app_version TEXT,");
        sql.append ("push_provider TEXT,");
        sql.append ("push_token TEXT,");
        sql.append ("model TEXT,");
        sql.append ("phone_number TEXT,");
        sql.append ("mobile_device_id TEXT,");
        sql.append ("mobile_device_id_hash TEXT,");
        sql.append ("removed INTEGER DEFAULT -1,");
        sql.append ("secret TEXT,");
        // The last column has no trailing comma because the closing parenthesis follows directly.
        // To append a column after synced_at, first add a comma here.
        sql.append ("synced_at TEXT");

        sql.append(");");

        return sql.toString();
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // No index is declared for devices, so an empty map is returned rather than null.
        return new HashMap<>();
    }

    @Override
    public ApiDevice toParent(DeviceModel value) {

        ApiDevice   child = null;

        // A null input yields null instead of an exception, here and in fromParent.
        if (value != null) {

            child = new ApiDevice();

            child.setRef(value.getRef());
            child.setCreatedAt(value.getCreatedAt());
            child.setUpdatedAt(value.getUpdatedAt());
            child.setId(value.getId());
            // destroy is copied between the objects even though the table has no column for it.
            child.setDestroy(value.getDestroy());

            child.setName(value.getName());
            child.setPlatformName(value.getPlatformName());
            child.setPlatformVersion(value.getPlatformVersion());
            child.setAppPackage(value.getAppPackage());
            child.setAppVersion(value.getAppVersion());
            child.setPushProvider(value.getPushProvider());
            child.setPushToken(value.getPushToken());
            child.setModel(value.getModel());
            child.setPhoneNumber(value.getPhoneNumber());
            child.setMobileDeviceId(value.getMobileDeviceId());
            child.setMobileDeviceIdHash(value.getMobileDeviceIdHash());
            child.setRemoved(value.getRemoved());
            // syncedAt is not carried over. It exists only on DeviceModel and is marked localOnly,
            // so the synced_at value never reaches the ApiDevice form.
            child.setSecret(value.getSecret());
        }

        return child;
    }

    @Override
    public DeviceModel fromParent(ApiDevice value) {

        DeviceModel entity = null;

        if (value != null) {

            entity = new DeviceModel();

            entity.setRef(value.getRef());
            entity.setCreatedAt(value.getCreatedAt());
            entity.setUpdatedAt(value.getUpdatedAt());
            entity.setId(value.getId());
            entity.setDestroy(value.getDestroy());

            entity.setName(value.getName());
            entity.setPlatformName(value.getPlatformName());
            entity.setPlatformVersion(value.getPlatformVersion());
            entity.setAppPackage(value.getAppPackage());
            entity.setAppVersion(value.getAppVersion());
            entity.setPushProvider(value.getPushProvider());
            entity.setPushToken(value.getPushToken());
            entity.setModel(value.getModel());
            entity.setPhoneNumber(value.getPhoneNumber());
            entity.setMobileDeviceId(value.getMobileDeviceId());
            entity.setMobileDeviceIdHash(value.getMobileDeviceIdHash());
            entity.setRemoved(value.getRemoved());
            // fromParent does not set syncedAt, so the new entity's syncedAt stays null until it
            // is set separately.
            entity.setSecret(value.getSecret());
        }

        return entity;
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows come back ordered by their local _id, oldest insert first; for example, ids stored
        // as 3, 1, 2 are returned as 1, 2, 3.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // This must equal the table name in the CREATE TABLE statement and the strings DeviceModel
        // passes in getTable and getLocalId.
        return "devices";
    }

}
