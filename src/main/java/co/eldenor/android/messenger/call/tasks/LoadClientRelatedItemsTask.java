/*
 * Loads the active user's own user, client and device records in the background and hands them to
 * the call helpers on the main thread. doInBackground fills server-to-local id maps for the client
 * and the device and builds an ApiSyncChangeSet from whichever lists are non-empty. onPostExecute
 * always publishes both id maps to ActiveCallHelper. Only when a client was found does it pass the
 * change set to ConferenceHelper, post a SwitchCallEvent for that client and start a
 * LoadConferenceRelatedItemsTask with an empty list.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.SwitchCallEvent;
import co.eldenor.android.sdk.helper.ActiveCallHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadClientRelatedItemsTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = LoadClientRelatedItemsTask.class.getSimpleName();

    /**
     * Both maps start empty and stay empty when there is no active context, so onPostExecute then
     * publishes empty maps.
     */
    private Map<String, Long> mClientIds = new HashMap<>();
    private Map<String, Long> mDeviceIds = new HashMap<>();
    private List<UserModel> mUsers = new ArrayList<>();
    /**
     * Empty by default, it holds at most the one client record, and its emptiness decides whether
     * onPostExecute does more than publish the maps.
     */
    private List<ClientModel> mClients = Collections.emptyList();
    private List<DeviceModel> mDevices = Collections.emptyList();
    /**
     * This stays null if there is no active context or the work throws before it is built;
     * onPostExecute reads it only when mClients is non-empty.
     */
    private ApiSyncChangeSet mApiSyncChangeSet;

    @Override
    public Void doInBackground(Void... params) {
        try {
            SdkContext context = MainApplication.getActiveUserContext();
            if (context != null) {
                // All three lists must be filled before convertListsToChangeSet reads them, so the
                // change set comes last.
                setUpUserMap(context);
                setupClientMap(context);
                setupDeviceMap(context);
                mApiSyncChangeSet = convertListsToChangeSet();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting user ids for active calls", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        ActiveCallHelper.setClientIds(mClientIds);
        ActiveCallHelper.setDeviceIds(mDeviceIds);
        if (!mClients.isEmpty()) {
            ConferenceHelper.getInstance().onConferenceRelatedApiChanged(mApiSyncChangeSet);
            SdkEventBus.getInstance().post(new SwitchCallEvent(mClients.get(0).getId(), null, null));

            new LoadConferenceRelatedItemsTask(new ArrayList<>()).execute();
        }
    }

    private void setupClientMap(SdkContext context) {
        String clientId = context.getClientId();
        ClientModel client = EldeNorOrm.clientModelAccess().get(context.getUserId(), clientId, true);
        if (client != null) {
            mClients = Collections.singletonList(client);
        }
        // This runs even when no client is found, yielding an empty map from the empty list.
        mClientIds = createMapServerToLocalId(mClients);
    }

    private void setupDeviceMap(SdkContext context) {
        String deviceId = context.getDeviceId();
        DeviceModel device = EldeNorOrm.deviceModelAccess().get(context.getUserId(), deviceId);
        if (device != null) {
            mDevices = Collections.singletonList(device);
        }
        mDeviceIds = createMapServerToLocalId(mDevices);
    }

    private void setUpUserMap(SdkContext context) {
        UserModel userModel = EldeNorOrm.userModelAccess().get(context.getUserId(), context.getUserId());
        if (userModel != null) {
            mUsers = Collections.singletonList(userModel);
        }
    }

    /**
     * Create a map from serverId to localId.  This allows associating the server entity with its local entity.
     *
     * @param models The list of LocallyStored entities to be mapped
     */
    private Map<String, Long> createMapServerToLocalId(List<? extends ApiEntity> models) {
        Map<String, Long> idMap = new HashMap<>();
        for (ApiEntity model : models) {
            // Entities that are not LocallyStored get no entry, and a repeated server id keeps the
            // last local id. For example, a client with server id "c1" and local id 7 yields
            // {"c1"=7}.
            if (model instanceof LocallyStored) {
                Long localId = ((LocallyStored) model).getLocalId();
                idMap.put(model.getId(), localId);
            }
        }
        return idMap;
    }

    private ApiSyncChangeSet convertListsToChangeSet() {
        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        // An empty list leaves its part of the change set unset; each non-empty list is converted
        // by its matching access's toParent.
        if (mUsers != null && !mUsers.isEmpty()) {
            changeSet.setUsers(EldeNorOrm.userModelAccess().toParent(mUsers));
        }
        if (mClients != null && !mClients.isEmpty()) {
            changeSet.setClients(EldeNorOrm.clientModelAccess().toParent(mClients));
        }
        if (mDevices != null && !mDevices.isEmpty()) {
            changeSet.setDevices(EldeNorOrm.deviceModelAccess().toParent(mDevices));
        }
        return changeSet;
    }
}
