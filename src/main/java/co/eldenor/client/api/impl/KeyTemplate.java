/*
 * Manages a user's keys over REST through the shared EldeNorApi. Writes wrap each ApiKey in a
 * Protocol.KeyRequest, and reads unwrap generic responses. Every method calls requireAuthorization
 * first. createKey copies server-assigned reference fields back into the caller's key and returns
 * the server's key, while listing turns a missing payload into an empty list.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiGenericResponse;
import co.eldenor.client.api.ApiKey;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.KeyOperations;
import co.eldenor.client.api.Protocol;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the KeyOperations interface.
 */
class KeyTemplate extends AbstractEldeNorOperations implements KeyOperations {

    /**
     * The eldenor client.
     */
    private final EldeNorApi eldenorApi;

    /**
     * Parameterized constructor.
     *
     * @param eldenorApi The EldeNor Api.
     * @param isAuthorized Whether this client is authorized for subset of operations.
     */
    public KeyTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);

        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiKey createKey(String userId, ApiKey key) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.KeyRequest();
        request.setData(key);

        // userId 7 yields users/7/keys, because EldeNorTemplate joins a non-empty base and suffix
        // with a slash.
        ApiGenericResponse response =
                eldenorApi.post("users/" + userId,
                                   "keys",
                                   Protocol.KeyResponse.class,
                                   request);

        // Copy the newly updated fields.
        key.copyRefData((ApiEntity) response.getData());

        // Return the result updated with system-level fields.
        return (ApiKey) response.getData();
    }

    @Override
    public List<ApiKey> listUserKeys(String userId, Map<String, String> queryParams) {

        requireAuthorization();

        ApiGenericResponse response =
                eldenorApi.get("users/" + userId,
                                 "keys",
                                 Protocol.KeysResponse.class,
                                 toMultiValueMap(queryParams));

        // Returns an empty list rather than null when the response carries no data; the cast to
        // List<ApiKey> is unchecked.
        return (response.getData() == null) ? Collections.<ApiKey>emptyList() : (List<ApiKey>) response.getData();
    }

    @Override
    public void updateKey(ApiKey key) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.KeyRequest();
        request.setData(key);

        // Nothing is copied back from the server. The key needs its id set beforehand, because the
        // id is concatenated directly into the path.
        eldenorApi.put("keys/" + key.getId(), null, request);
    }

    @Override
    public void deleteKey(String keyId) {

        requireAuthorization();

        eldenorApi.delete("key/" + keyId, null);
    }
}
