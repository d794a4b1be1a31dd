/*
 * Device record exchanged with the server: platform and app details, push registration, hardware
 * identifiers, a removal flag and the client secret. It links to no other entity, so it keeps the
 * base class behaviour of collectEntities and copyFromRef. Two-word fields are bound to snake_case
 * JSON keys through @JsonProperty; for example, platformVersion is read from and written to
 * platform_version.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device (app install). Its _id serves as the OAuth client id and its secret as the client
 * secret.
 */
public class ApiDevice extends ApiEntityLink<ApiDevice> {

    /**
     * Fixed at 1 so serialized instances stay readable across builds that leave the fields
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    @JsonProperty("platform_name")
    private String platformName;
    @JsonProperty("platform_version")
    private String platformVersion;
    @JsonProperty("app_package")
    private String appPackage;
    @JsonProperty("app_version")
    private String appVersion;
    @JsonProperty("push_provider")
    private String pushProvider;
    @JsonProperty("push_token")
    private String pushToken;
    private String model;
    /**
     * Free-form strings as received; no format is checked here.
     */
    @JsonProperty("phone_number")
    private String phoneNumber;
    @JsonProperty("mobile_device_id")
    private String mobileDeviceId;
    /**
     * Stored as received; nothing in this class derives it from mobileDeviceId, so the two values
     * can be set independently.
     */
    @JsonProperty("mobile_device_id_hash")
    private String mobileDeviceIdHash;
    /**
     * Boxed, so a value the server did not send stays null rather than false; TypeUtils.isTrue
     * reads null as not removed.
     */
    private Boolean removed;
    /**
     * Serialized like every other property whenever the object is written out, so any JSON built
     * from this instance carries it if it is set.
     */
    private String secret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getPushProvider() {
        return pushProvider;
    }

    public void setPushProvider(String pushProvider) {
        this.pushProvider = pushProvider;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileDeviceId() {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(String mobileDeviceId) {
        this.mobileDeviceId = mobileDeviceId;
    }

    public String getMobileDeviceIdHash() {
        return mobileDeviceIdHash;
    }

    public void setMobileDeviceIdHash(String mobileDeviceIdHash) {
        this.mobileDeviceIdHash = mobileDeviceIdHash;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
