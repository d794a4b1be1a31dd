/*
 * Server record that ties one account and one device to a login at a conference provider, with the
 * credentials the app needs to sign in there. The owning user and device are held as ApiEntityLink
 * references. collectEntities adds both to the caller's list after whatever the base class adds.
 * On a deep pass, copyFromRef fills each non-null link from the shared refs map, going only one
 * level down.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

/**
 * A user's identity at a conference provider: the account it belongs to, the device it runs on and
 * the provider login data.
 */
public class ApiConferenceUser extends ApiEntityLink<ApiConferenceUser> {

    private static final long serialVersionUID = 1L;

    /**
     * May be null when the server leaves it out; copyFromRef skips it in that case.
     */
    private ApiEntityLink<ApiUser> user;
    private ApiEntityLink<ApiDevice> device;
    private String provider;
    private String uid;
    private String uuid;
    /**
     * The JSON key is fixed to sip_id by the annotation, so renaming the Java field does not
     * change the wire format.
     */
    @JsonProperty("sip_id")
    private String sipId;
    private String login;
    private String domain;
    private String password;
    @JsonProperty("access_token")
    private String accessToken;
    private String status;

    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }

    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }

    public ApiEntityLink<ApiDevice> getDevice() {
        return device;
    }

    public void setDevice(ApiEntityLink<ApiDevice> device) {
        this.device = device;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSipId() {
        return sipId;
    }

    public void setSipId(String sipId) {
        this.sipId = sipId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void collectEntities(List<ApiEntity> entities) {
        // Calling super first puts the base class entries ahead of user and device in the list.
        super.collectEntities(entities);
        collectEntity(entities, user);
        collectEntity(entities, device);
    }

    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> refs, boolean deep) {
        super.copyFromRef(refs, deep);
        // Links are resolved with deep set to false, so the pass stops there: a user's avatar, for
        // example, is not filled through this entity.
        if (deep) {
            if (user != null) {
                user.copyFromRef(refs, false);
            }
            if (device != null) {
                device.copyFromRef(refs, false);
            }
        }
    }
}
