/*
 * Extends the API device with local storage details: a syncedAt timestamp kept only on the device,
 * and the table name devices. The nested DeviceFields interface uses @Entity and @Field
 * annotations to name each column and the property it maps to. The accessor's projections, table
 * definition, defaults and conversions follow these declarations.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.DeviceAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiDevice;

import java.util.Date;

public class DeviceModel extends ApiDevice implements LocallyStored   {

    /**
     * This field is held only locally. The accessor's toParent and fromParent never copy it, so it
     * is absent from the ApiDevice form and is stored only in synced_at.
     */
    private Date syncedAt;

    public Date getSyncedAt () {
        return syncedAt;
    }

    public void setSyncedAt (Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    @Override
    public Long getLocalId() {
        // The table name passed here must stay equal to the string returned by getTable and to the
        // accessor's getName.
        return ApiEntityUtils.getLocalId(this, "devices");
    }

    @Override
    public String getTable() {
        return "devices";
    }

    /** DB TABLE FIELDS */

    @Entity(
        value = "devices",
        daoParent = DeviceAccess.class,
        parentClass = ApiDevice.class
    )
    public interface DeviceFields extends ServerEntityColumns {

        @Field(value = "name")
        String NAME = "name";
        /**
         * Each constant is the SQL column name, while the annotation's value is the Java property
         * name; for example, platformName maps to platform_name.
         */
        @Field(value = "platformName")
        String PLATFORM_NAME = "platform_name";
        @Field(value = "platformVersion")
        String PLATFORM_VERSION = "platform_version";
        @Field(value = "appPackage")
        String APP_PACKAGE = "app_package";
        @Field(value = "appVersion")
        String APP_VERSION = "app_version";
        @Field(value = "pushProvider")
        String PUSH_PROVIDER = "push_provider";
        @Field(value = "pushToken")
        String PUSH_TOKEN = "push_token";
        @Field(value = "model")
        String MODEL = "model";
        @Field(value = "phoneNumber")
        String PHONE_NUMBER = "phone_number";
        @Field(value = "mobileDeviceId")
        String MOBILE_DEVICE_ID = "mobile_device_id";
        @Field(value = "mobileDeviceIdHash")
        String MOBILE_DEVICE_ID_HASH = "mobile_device_id_hash";
        /**
         * columnDefault -1 becomes DEFAULT -1 in the table definition and the "-1" entry in the
         * accessor's defaults map.
         */
        @Field(value = "removed", columnDefault = "-1")
        String REMOVED = "removed";
        @Field(value = "secret")
        String SECRET = "secret";

        // Metadata fields
        @Field(value = "syncedAt", localOnly = true)
        String SYNCED_AT = "synced_at";
    }
}
