/*
 * Base for eldenor API operation classes: it keeps the authorization flag fixed at construction,
 * lets calls check it, and turns plain parameter maps into Spring MultiValueMaps for request
 * bodies or query strings.
 */
package co.eldenor.client.api.impl;

import java.util.Map;

import org.springframework.social.MissingAuthorizationException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class AbstractEldeNorOperations {

    private final boolean isAuthorized;

    public AbstractEldeNorOperations(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    /**
     * @throws org.springframework.social.MissingAuthorizationException if API call was made without user authorization
     */
    public void requireAuthorization() {
        // Fails before any request is built when the operations were created without user
        // authorization.
        if (!isAuthorized) {
            throw new MissingAuthorizationException("eldenor");
        }
    }

    /**
     * A null map gives an empty MultiValueMap; setAll maps each key to a one-element list, so
     * {"a":"1"} becomes {"a":["1"]}.
     */
    public <T> MultiValueMap<String, T> toMultiValueMap(Map<String, T> paramMap) {
        MultiValueMap<String, T> params = new LinkedMultiValueMap<String, T>();
        if (paramMap != null) {
            params.setAll(paramMap);
        }
        return params;
    }
}
