/*
 * Maps rows of the "devices" table to and from DeviceModel, one column per field. fromCursor runs
 * the base mapping first and then reads each device column, with "removed" read as a boolean and
 * "synced_at" read as a timestamp. toContentValues puts only the fields that are non-null. It
 * stores "removed" as an integer through asInteger and "synced_at" as text through
 * BaseEntityAccess.asText, the form that getTimestamp reads back.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.client.api.ApiDevice;

public abstract class DeviceAccess extends BaseApiEntityAccess<DeviceModel, ApiDevice> {

    /**
     * Binds this accessor to DeviceModel and the "devices" table.
     */
    public DeviceAccess(Context context) {
        super(context, DeviceModel.class, "devices");
    }

    @Override
    public DeviceModel fromCursor(String userId, DeviceModel modelInstance, Cursor cursor, boolean isNested) {
        modelInstance = super.fromCursor(userId, modelInstance, cursor, isNested);

        modelInstance.setName(getString(cursor, "name"));
        modelInstance.setPlatformName(getString(cursor, "platform_name"));
        modelInstance.setPlatformVersion(getString(cursor, "platform_version"));
        modelInstance.setAppPackage(getString(cursor, "app_package"));
        modelInstance.setAppVersion(getString(cursor, "app_version"));
        modelInstance.setPushProvider(getString(cursor, "push_provider"));
        modelInstance.setPushToken(getString(cursor, "push_token"));
        modelInstance.setModel(getString(cursor, "model"));
        modelInstance.setPhoneNumber(getString(cursor, "phone_number"));
        modelInstance.setMobileDeviceId(getString(cursor, "mobile_device_id"));
        modelInstance.setMobileDeviceIdHash(getString(cursor, "mobile_device_id_hash"));
        modelInstance.setRemoved(getBoolean(cursor, "removed"));
        // The secret is read back as a plain string, exactly as toContentValues stored it.
        modelInstance.setSecret(getString(cursor, "secret"));
        modelInstance.setSyncedAt(getTimestamp(cursor, "synced_at"));

        return modelInstance;
    }

    @Override
    public ContentValues toContentValues(String userId, DeviceModel modelInstance, ContentValues cv) {
        cv = super.toContentValues(userId, modelInstance, cv);

        if (modelInstance.getName() != null) {
            cv.put("name", modelInstance.getName());
        }

        if (modelInstance.getPlatformName() != null) {
            cv.put("platform_name", modelInstance.getPlatformName());
        }

        if (modelInstance.getPlatformVersion() != null) {
            cv.put("platform_version", modelInstance.getPlatformVersion());
        }

        if (modelInstance.getAppPackage() != null) {
            cv.put("app_package", modelInstance.getAppPackage());
        }

        if (modelInstance.getAppVersion() != null) {
            cv.put("app_version", modelInstance.getAppVersion());
        }

        if (modelInstance.getPushProvider() != null) {
            cv.put("push_provider", modelInstance.getPushProvider());
        }

        if (modelInstance.getPushToken() != null) {
            cv.put("push_token", modelInstance.getPushToken());
        }

        if (modelInstance.getModel() != null) {
            cv.put("model", modelInstance.getModel());
        }

        if (modelInstance.getPhoneNumber() != null) {
            cv.put("phone_number", modelInstance.getPhoneNumber());
        }

        if (modelInstance.getMobileDeviceId() != null) {
            cv.put("mobile_device_id", modelInstance.getMobileDeviceId());
        }

        if (modelInstance.getMobileDeviceIdHash() != null) {
            cv.put("mobile_device_id_hash", modelInstance.getMobileDeviceIdHash());
        }

        // The Boolean is stored through asInteger, the same form that getBoolean in fromCursor
        // reads back.
        if (modelInstance.getRemoved() != null) {
            cv.put("removed", asInteger(modelInstance.getRemoved()));
        }

        if (modelInstance.getSecret() != null) {
            cv.put("secret", modelInstance.getSecret());
        }

        // The timestamp is stored as text through BaseEntityAccess.asText, so that getTimestamp
        // can parse it back when the row is read.
        if (modelInstance.getSyncedAt() != null) {
            cv.put("synced_at", BaseEntityAccess.asText(modelInstance.getSyncedAt()));
        }

        return cv;
    }
}
