/*
 * Mirrors the 11 columns of client_details_view as boxed fields with pass-through getters and
 * setters. A nested interface declares the column constants and the @Entity that names the view,
 * its access class and the synced_at sort used by ClientDetailView$$OrmAccessor. No setter
 * validates or converts its argument, so a read returns exactly the last value stored, or null.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ClientDetailViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

/**
 * ClientDetailView is the read-only interface for a user's client's detail fields
 * for the authenticated user.
 */
public class ClientDetailView extends BaseViewModel {
    /**
     * Fixed Java serialization version, kept at 1 rather than derived from the field set.
     */
    private static final long serialVersionUID = 1L;

    private Long ownerId;
    private Long deviceId;
    private String name;
    /**
     * signedIn and deviceRemoved are Boolean wrappers that can be null.
     * Boolean.TRUE.equals(getSignedIn()) is the null-tolerant test, while if (getSignedIn())
     * throws NullPointerException when unset.
     */
    private Boolean signedIn;
    /**
     * syncedAt is kept by reference, so a caller that mutates the Date it passed in or got back
     * also changes this object. It is also the only sort key.
     */
    private Date syncedAt;
    /**
     * The platform, app and device strings are stored as given, with no parsing or format check.
     */
    private String platformName;
    private String platformVersion;
    private String appPackage;
    private String appVersion;
    private String deviceModel;
    private Boolean deviceRemoved;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getSignedIn() {
        return signedIn;
    }

    public void setSignedIn(Boolean signedIn) {
        this.signedIn = signedIn;
    }

    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Boolean getDeviceRemoved() {
        return deviceRemoved;
    }

    public void setDeviceRemoved(Boolean deviceRemoved) {
        this.deviceRemoved = deviceRemoved;
    }

    @Entity(value = "client_details_view",
            daoParent = ClientDetailViewAccess.class,
            scope = Scope.VIEW,
            sort = "synced_at DESC"
    )
    public interface ClientDetailViewFields extends ServerEntityColumns {
        @Field("ownerId")
        String OWNER_ID = "owner_id";

        @Field("deviceId")
        String DEVICE_ID = "device_id";

        @Field("name")
        String NAME = "name";

        @Field("signedIn")
        String SIGNED_IN = "signed_in";

        /**
         * SYNCED_AT is the one column named in the sort clause, so renaming it means editing that
         * clause in both places.
         */
        @Field("syncedAt")
        String SYNCED_AT = "synced_at";

        @Field("platformName")
        String PLATFORM_NAME = "platform_name";

        @Field("platformVersion")
        String PLATFORM_VERSION = "platform_version";

        @Field("appPackage")
        String APP_PACKAGE = "app_package";

        @Field("appVersion")
        String APP_VERSION = "app_version";

        @Field("deviceModel")
        String DEVICE_MODEL = "device_model";

        @Field("deviceRemoved")
        String DEVICE_REMOVED = "device_removed";
    }
}
