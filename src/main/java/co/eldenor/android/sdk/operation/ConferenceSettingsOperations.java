/*
 * Changes the conference provider or the conference mode on the current client record, then pushes
 * that change to the server. Each method loads the client by the session's user id and client id
 * and sets one field. It then puts the converted API form into a change set holding just that
 * client and hands it to saveAndSync.
 */
package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.client.api.ApiClient;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Collections;

public class ConferenceSettingsOperations extends BaseOperations
{
    public static void updateProvider(SdkContext sdk, String provider)
    {
        BaseApiEntityAccess<ClientModel, ApiClient> clientAccess = EldeNorOrm.clientModelAccess();
        // The client record must already exist. A null result here makes the setter on the next
        // line throw.
        ClientModel clientModel = clientAccess.get(sdk.getUserId(), sdk.getClientId());
        clientModel.setConferenceProvider(provider);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        // The change set carries the whole converted client, not just the one field that was set.
        changeSet.setClients(Collections.singletonList(clientAccess.toParent(clientModel)));
        saveAndSync(sdk, changeSet);
    }

    public static void updateConferenceMode(SdkContext sdk, String mode)
    {
        BaseApiEntityAccess<ClientModel, ApiClient> clientAccess = EldeNorOrm.clientModelAccess();
        ClientModel clientModel = clientAccess.get(sdk.getUserId(), sdk.getClientId());
        clientModel.setConferenceMode(mode);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setClients(Collections.singletonList(clientAccess.toParent(clientModel)));
        saveAndSync(sdk, changeSet);
    }
}
