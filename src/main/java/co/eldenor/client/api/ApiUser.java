/*
 * JSON model of an account and its profile, and the target type of user links such as invite
 * owners and conference users. Its only link is the avatar. collectEntities adds the avatar after
 * the base entries, and a deep copyFromRef fills it from the refs map one level down. The nested
 * enum lists the status values the app offers; the status field itself stays a free string.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

/**
 * User account and profile. The status is kept as the plain string the server sends; Status lists
 * the values the app offers.
 */
public class ApiUser extends ApiEntityLink<ApiUser> {

    private static final long serialVersionUID = 1L;

    /**
     * toString gives the value stored in the status field, e.g. "away".
     */
    public static enum Status {

        /**
         * When writing the status, use toString and not name(): name() gives STATUS_AVAILABLE,
         * while toString gives available.
         */
        STATUS_AVAILABLE("available"),
        STATUS_AWAY("away"),
        STATUS_UNAVAILABLE("unavailable"),
        STATUS_INVISIBLE("invisible"),
        STATUS_OFFLINE("offline"),
        STATUS_CUSTOM("custom");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String login;
    private String email;
    /**
     * Kept as a plain string, not the enum, so a value the enum lacks still round-trips. To test
     * it, compare against a constant's toString().
     */
    private String status;
    /**
     * Boxed like searchable, so null (not sent) stays distinct from false; TypeUtils.isTrue reads
     * null as false.
     */
    private Boolean active;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    @JsonProperty("mobile_phone")
    private String mobilePhone;
    private Boolean searchable;
    private ApiEntityLink<ApiAvatar> avatar;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public void setSearchable(Boolean searchable) {
        this.searchable = searchable;
    }

    public ApiEntityLink<ApiAvatar> getAvatar() {
        return avatar;
    }

    public void setAvatar(ApiEntityLink<ApiAvatar> avatar) {
        this.avatar = avatar;
    }

    @Override
    public void collectEntities(List<ApiEntity> entities) {
        super.collectEntities(entities);
        collectEntity(entities, avatar);
    }

    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> refs, boolean deep) {
        super.copyFromRef(refs, deep);
        // The avatar is resolved with deep false, so nothing below it is filled on this pass.
        if (deep) {
            if (avatar != null) {
                avatar.copyFromRef(refs, false);
            }
        }
    }
}
