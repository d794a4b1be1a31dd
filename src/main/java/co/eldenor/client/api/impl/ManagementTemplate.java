package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncRequest;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.ManagementOperations;
import co.eldenor.client.api.Protocol;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of ManagementOperations.
 */
class ManagementTemplate extends AbstractEldeNorOperations implements ManagementOperations {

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
    public ManagementTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);

        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiSyncResponse sync(ApiSyncRequest syncRequest, Map<String, String> queryParams) {

        requireAuthorization();

        // Wrap the data.
        ApiGenericRequest request = new Protocol.SyncRequest();
        request.setData(syncRequest);

        // Perform request.
        ApiSyncResponse response =
                eldenorApi.post("management",
                        "sync",
                        Protocol.SyncResponse.class,
                        request,
                        toMultiValueMap(queryParams)).getData();

        // Copy the newly updated fields.
        if (syncRequest.getChangeSets() != null &&
                response.getResults() != null &&
                syncRequest.getChangeSets().size() ==
                        response.getResults().size()) {

            Iterator<ApiSyncChangeSet> respItr = response.getResults().iterator();

            for (ApiSyncChangeSet changeSet : syncRequest.getChangeSets()) {
                // The true flag is passed through to copyFromRef for each change set.
                changeSet.copyFromRef(respItr.next().refsToEntities(), true);
            }
        }

        // Return the result updated with system-level fields.
        return response;
    }
}
