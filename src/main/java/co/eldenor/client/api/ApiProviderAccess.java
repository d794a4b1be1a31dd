/*
 * Entity holding a provider name, the user's id there and a token, with access_token as the JSON
 * key for the token. It declares no linked entities, so the base class handling of collectEntities
 * and copyFromRef applies unchanged.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Access to a conference provider: the provider name, the user's id there and an access token.
 * Passed on to the call UI as JSON; fields not declared here still pass through the extra map.
 */
public class ApiProviderAccess extends ApiEntityLink<ApiProviderAccess> {

    private static final long serialVersionUID = 1L;

    private String provider;
    private String uid;
    @JsonProperty("access_token")
    private String accessToken;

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

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
