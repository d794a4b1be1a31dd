/*
 * Posts device sync requests and lists a device's contacts, messages and conversations through
 * EldeNorApi, each method first running the authorization check. sync folds the response
 * envelope's message, errors and success into the returned ApiSyncResponse, then matches the
 * server's results to the request's change sets by position. The list calls return the response
 * data as is, so they can yield null where the messaging list calls yield an empty list.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncRequest;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.Protocol;
import co.eldenor.client.api.SyncOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class SyncTemplate extends AbstractEldeNorOperations implements SyncOperations {

    private final EldeNorApi eldenorApi;

    public SyncTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);
        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiSyncResponse sync(String deviceId, String context, ApiSyncRequest syncRequest, Map<String, String> paramMap) {
        requireAuthorization();
        ApiGenericRequest<ApiSyncRequest> request = new Protocol.SyncRequest();
        request.setData(syncRequest);
        // A null context posts to "sync"; a context of "contacts" posts to "sync/contacts".
        String resource = context == null ? "sync" : "sync/" + context;
        Protocol.SyncResponse response = eldenorApi.post("devices/" + deviceId, resource, Protocol.SyncResponse.class,
                request, toMultiValueMap(paramMap));
        // Copying the envelope's message, errors and success onto the data object lets callers
        // read the outcome from the single object returned.
        ApiSyncResponse syncResponse = response.getData();
        syncResponse.setMessage(response.getMessage());
        syncResponse.setErrors(response.getErrors());
        syncResponse.setSuccess(response.getSuccess());
        // Results are paired with change sets only when both lists exist and have equal size. With
        // three change sets and three results, the first pairs with the first, and so on. With
        // three change sets against two results, every change set is left untouched.
        if (syncRequest.getChangeSets() != null && syncResponse.getResults() != null
                && syncRequest.getChangeSets().size() == syncResponse.getResults().size()) {
            Iterator<ApiSyncChangeSet> changeSetIterator = syncResponse.getResults().iterator();
            for (ApiSyncChangeSet changeSet : syncRequest.getChangeSets()) {
                // The result iterator advances in step with the request loop, which is why equal
                // sizes are checked first; the refsToEntities output of each result is copied into
                // its change set.
                ApiSyncChangeSet changeSetResult = changeSetIterator.next();
                changeSet.copyFromRef(changeSetResult.refsToEntities(), true);
            }
        }
        return syncResponse;
    }

    @Override
    public List<ApiContact> listDeviceContacts(String deviceId, Map<String, String> paramMap) {
        requireAuthorization();
        Protocol.ContactsResponse response = eldenorApi.get("devices/" + deviceId, "contacts",
                Protocol.ContactsResponse.class, toMultiValueMap(paramMap));
        return response.getData();
    }

    @Override
    public List<ApiMessage> listDeviceMessages(String deviceId, Map<String, String> paramMap) {
        requireAuthorization();
        Protocol.MessagesResponse response = eldenorApi.get("devices/" + deviceId, "messages",
                Protocol.MessagesResponse.class, toMultiValueMap(paramMap));
        return response.getData();
    }

    @Override
    public List<ApiConversation> listDeviceConversations(String deviceId, Map<String, String> paramMap) {
        requireAuthorization();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // A null paramMap leaves the parameters empty, as with the sibling calls.
        if (paramMap != null) {
            params.setAll(paramMap);
        }
        Protocol.ConversationsResponse response = eldenorApi.get("devices/" + deviceId, "conversations",
                Protocol.ConversationsResponse.class, params);
        return response.getData();
    }
}
