/*
 * Maps client and device management onto REST calls through the shared EldeNorApi. Each method
 * wraps an entity in a Protocol request object, sends it to a path built from a base and an
 * optional suffix, and unwraps the generic response. The create methods copy server-assigned
 * reference fields back into the caller's entity and also return the server's entity. Every method
 * except createDevice calls requireAuthorization before making a request.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiClient;
import co.eldenor.client.api.ApiDevice;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiGenericResponse;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.ClientOperations;
import co.eldenor.client.api.Protocol;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the ClientOperations interface.
 */
class ClientTemplate extends AbstractEldeNorOperations implements ClientOperations {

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
    public ClientTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        // EldeNorTemplate passes its own isAuthorized() result here, so every template it builds
        // shares one flag.
        super(isAuthorized);

        this.eldenorApi = eldenorApi;
    }

    /**
     * Posts to the top-level devices path and does no authorization check, unlike
     * createUserDevice, which posts under a user.
     */
    @Override
    public ApiDevice createDevice(ApiDevice device) {

        // Wrap the data.
        ApiGenericRequest request = new Protocol.DeviceRequest();
        request.setData(device);

        // With a null suffix, EldeNorTemplate's URI builder appends only the base, so the request
        // goes to the base URL plus devices.
        ApiGenericResponse response =
                eldenorApi.post("devices",
                                   null,
                                   Protocol.DeviceResponse.class,
                                   request);

        // Copy the newly updated fields.
        device.copyRefData((ApiEntity) response.getData());

        // Return the result updated with system-level fields.
        return (ApiDevice) response.getData();
    }

    @Override
    public List<ApiClient> listUserClients(String userId, Map<String, String> queryParams) {

        requireAuthorization();

        // EldeNorTemplate joins a non-empty base and suffix with a slash, so userId 42 requests
        // users/42/clients, with the query map converted to multi-value form.
        ApiGenericResponse response =
                eldenorApi.get("users/" + userId,
                                 "clients",
                                 Protocol.ClientsResponse.class,
                                 toMultiValueMap(queryParams));

        // A missing data payload becomes an empty list, so callers never receive null; the cast is
        // unchecked.
        return (response.getData() == null) ? Collections.<ApiClient>emptyList() : (List<ApiClient>) response.getData();
    }

    @Override
    public ApiClient createClient(String userId, ApiClient client) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.ClientRequest();
        request.setData(client);

        // For userId 42 the post goes to users/42/clients, and the reply is deserialized as a
        // ClientResponse before its data is copied and returned.
        ApiGenericResponse response =
                eldenorApi.post("users/" + userId,
                                   "clients",
                                   Protocol.ClientResponse.class,
                                   request);

        // Copy the newly updated fields.
        client.copyRefData((ApiEntity) response.getData());

        // Return the result updated with system-level fields.
        return (ApiClient) response.getData();
    }

    @Override
    public void updateClient(ApiClient client) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.ClientRequest();
        request.setData(client);

        // No response type is given and nothing is copied back. The client must already carry an
        // id, because the id is concatenated straight into the path and a null id gives
        // clients/null.
        eldenorApi.put("clients/" + client.getId(), null, request);
    }

    @Override
    public void deleteClient(String clientId) {

        requireAuthorization();

        eldenorApi.delete("client/" + clientId, null);
    }

    @Override
    public List<ApiDevice> listUserDevices(String userId, Map<String, String> queryParams) {

        requireAuthorization();

        ApiGenericResponse response =
                eldenorApi.get("users/" + userId,
                                 "devices",
                                 Protocol.DevicesResponse.class,
                                 toMultiValueMap(queryParams));

        // Follows the same null-to-empty rule as listUserClients.
        return (response.getData() == null) ? Collections.<ApiDevice>emptyList() : (List<ApiDevice>) response.getData();
    }

    @Override
    public ApiDevice createUserDevice(String userId, ApiDevice device) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.DeviceRequest();
        request.setData(device);

        // Builds users/<userId>/devices, the user-scoped counterpart of createDevice's plain
        // devices path.
        ApiGenericResponse response =
                eldenorApi.post("users/" + userId,
                                   "devices",
                                   Protocol.DeviceResponse.class,
                                   request);

        // Copy the newly updated fields.
        device.copyRefData((ApiEntity) response.getData());

        // Return the result updated with system-level fields.
        return (ApiDevice) response.getData();
    }

    @Override
    public void updateDevice(ApiDevice device) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.DeviceRequest();
        request.setData(device);

        // Like updateClient, this returns nothing and relies on the device already having its id.
        eldenorApi.put("devices/" + device.getId(), null, request);
    }

    @Override
    public void deleteDevice(String deviceId) {

        requireAuthorization();

        eldenorApi.delete("devices/" + deviceId, null);
    }
}
