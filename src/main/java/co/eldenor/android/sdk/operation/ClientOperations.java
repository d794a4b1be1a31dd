package co.eldenor.android.sdk.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiClient;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.Links;

import java.util.Collections;
import java.util.List;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

/**
 * Encapsulates all operations related to init and creation/sync'ing of ApiClient.
 */
public class ClientOperations extends BaseOperations {

    private static final String TAG = ClientOperations.class.getName();

    // ==============================================
    // Init - Misc
    // ==============================================

    /**
     * Initialize the client endpoint for the user's device. This method retrieves the client id by
     * looking in the local database first. If one is not found, the client endpoint(s) is retrieved
     * from the server. If none are found there, one is created for the current device.
     *
     * @return the id of this client endpoint on the server
     */
    public static String init(Connection<EldeNor> connection, String userId, final String deviceId) {
        // A blank device id fails here, before any database or server lookup runs.
        ArgUtils.notBlank(deviceId, "deviceId");

        // Get client id from database, the simple/fast base case
        String clientId = ClientOperations.initExistingClient(connection, userId, deviceId);
        // A blank id counts the same as null here, so an empty stored id falls through to creating
        // a new client.
        if (!StringUtils.isBlank(clientId)) {
            return clientId;
        }

        // ...Otherwise, create a client
        final ClientModel client = ClientOperations.create(connection, userId, deviceId);
        return client.getId();
    }

    /**
     * Copies the camera and microphone flags of the given updates onto this client,
     * then saves and syncs it in the background.
     *
     * @param sdkContext         The sdk context
     * @param clientUpdates A wrapped client model object
     */
    public static void updateClientPrefs(final SdkContext sdkContext, final ClientModel clientUpdates) {

      // Runs off the calling thread, so this method returns before the save and sync happen and
      // never reports failure to the caller.
      new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                try {

                    // Only the id and the two flags are set, so the saved and synced model carries
                    // just these fields and not a full copy of the client.
                    final ClientModel cm = new ClientModel();
                    cm.setId(sdkContext.getClientId());
                    cm.setCamEnabled(clientUpdates.getCamEnabled());
                    cm.setMicEnabled(clientUpdates.getMicEnabled());

                    saveAndSyncClient(sdkContext, cm);

                } catch (Exception e) {
                    Log.e(TAG, "Error updating client prefs", e);
                }

                return null;
            }

        }.execute();
    }

    /**
     * Updates the client signed in flag.
     * @param sdkContext
     * @param signedIn
     */
    public static void setSignedInFlag(final SdkContext sdkContext, boolean signedIn) {

      // The stored client supplies the identity data; only the signed-in flag is changed on top of
      // it.
      final ClientModel clientModel = EldeNorOrm.clientModelAccess().get(sdkContext.getUserId(), sdkContext.getClientId());

      final ApiClient client = new ApiClient();
      client.copyIdentityData(clientModel);
      client.setSignedIn(signedIn);

      final co.eldenor.client.api.ClientOperations clientOperations = BaseOperations.getClientOperations(sdkContext.getConnection());

        // Retry for refreshed token
        try {
          clientOperations.updateClient(client);
        } catch (NotAuthorizedException e) {
          Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
          sdkContext.getConnection().refresh();
          clientOperations.updateClient(client);
        }

        // The local record is saved only after the server accepted the update, so local state does
        // not get ahead of the server.
        EldeNorOrm.clientModelAccess().save(sdkContext.getUserId(), EldeNorOrm.clientModelAccess().fromParent(client));
    }

    /**
     * Look up the client for this device, first in the local database, then on the server.
     *
     * @return The client id, or null if no client for the device is found.
     */
    private static String initExistingClient(Connection<EldeNor> connection, String userId, String deviceId) {
        // Getting the client id that resides in a database
        String clientId = findClientIdByDeviceId(userId, deviceId);

        // Checking the local database first avoids a network round trip on every start.
        if (clientId != null) {
            return clientId;
        }

        // Get client id from the server
        final List<ApiClient> clients = getClientsFromServer(connection, userId);

        // Null or empty server lists both mean no client exists for this user.
        if (CollectionUtils.isEmpty(clients)) {
            return null;
        }

        // ...Otherwise, get the first valid client that is associated to this device and user
        for (final ApiClient client : clients) {
            if (isValidClientForDevice(client, deviceId)) {

                // A server client without an owner is linked to the local user record before
                // saving, so local queries by owner can find it.
                if (client.getOwner() == null) {
                    // Link the owner to the local user record
                    client.setOwner(getUserAccess().getLink(userId, getUserAccess().serverToLocal(userId, userId)));

                }

                // Save the client model locally
                final ClientModel model = getClientAccess().save(userId, getClientAccess().fromParent(client),
                        false, true, true);

                // Clearing the synced-at value locally and on the object marks the freshly pulled
                // client as not yet synced from this device.
                if (client.getSyncedAt() != null) {
                    Log.d(TAG, "Clearing client synced at field");
                    getClientAccess().clearSyncedAt(userId, model.getLocalId());
                    client.setSyncedAt(null);
                }

                return client.getId();
            }
        }

        return null;
    }

    /**
     * List user clients from the server. This method provides a retry fallback for refreshed tokens.
     *
     * @param userId The owner of the client(s).
     * @return A list of client objects from the server.
     */
    private static List<ApiClient> getClientsFromServer(Connection<EldeNor> connection, String userId) {
        ArgUtils.notBlank(userId, "userId");
        final co.eldenor.client.api.ClientOperations clientOperations = BaseOperations.getClientOperations(connection);

        // Retry for refreshed token
        try {
          // Passing null as the second argument lists the user's clients with no extra filter
          // applied.
          return clientOperations.listUserClients(userId, null);
        } catch (NotAuthorizedException e) {
          Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
          connection.refresh();
          return clientOperations.listUserClients(userId, null);
        }
    }

    /**
     * Checks if the client is valid.
     * <ul>
     * <li>Client must have a device.</li>
     * <li>Client device id must be the device id passed in.</li>
     * <li>Client should not be marked for deletion.</li>
     * </ul>
     *
     * @param client   The client in question.
     * @param deviceId The device id to match client id against.
     * @return Whether the client is valid or not.
     */
    private static boolean isValidClientForDevice(final ApiClient client,
                                                  final String deviceId) {
        // A client flagged for destroy is skipped; a null destroy flag counts as not destroyed.
        // deviceId must not be null or equals throws.
        return client != null &&
                !Boolean.TRUE.equals(client.getDestroy()) &&
                client.getDevice() != null && deviceId.equals(client.getDevice().getId());
    }
    // ==============================================
    // Init - Create
    // ==============================================

    /**
     * Create a client for the given device on the server and save it locally.
     *
     * @return The saved client model
     */
    private static ClientModel create(Connection<EldeNor> connection, String userId, String deviceId) {
        // The new client only carries a link to the device; the server fills in the rest and
        // returns the created record.
        final Links.ApiDeviceLink deviceLink = new Links.ApiDeviceLink();
        deviceLink.setId(deviceId);

        final ApiClient client = new ApiClient();
        client.setDevice(deviceLink);

        final co.eldenor.client.api.ClientOperations clientOperations = BaseOperations.getClientOperations(connection);

        ApiClient createdClient;

        // Retry for refreshed token
        try {
          createdClient = clientOperations.createClient(userId, client);
        } catch (NotAuthorizedException e) {
          Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
          connection.refresh();
          createdClient = clientOperations.createClient(userId, client);
        }

        final ClientModel clientModel = getClientAccess().save(userId, getClientAccess().fromParent(createdClient));
        // A null from the local save becomes an argument-check failure naming the device, so init
        // never returns a null id silently.
        ArgUtils.check(clientModel != null, "Failed to create client model for device " + deviceId);

        return clientModel;
    }

    /**
     * Updates the name locally (and on the server) of the clientId passed in.
     *
     * @param clientId The id of the client to update.
     * @param name     The new name.
     * @return True if the update succeeded, false otherwise.
     */
    public static boolean updateClientName(final SdkContext sdkContext, final long clientId, final String name) {
        ArgUtils.notBlank(name, "name");

        // clientId here is the local numeric id, not the server id string.
        ApiClient client = getClientAccess().get(sdkContext.getUserId(), clientId);
        ArgUtils.check(client != null, "No client found with id " + clientId);
        // Only the SDK user's own clients may be renamed; a client without an owner is rejected
        // too.
        ArgUtils.check(client.getOwner() != null && sdkContext.getUserId().equals(client.getOwner().getId()), "SDK user does not own client");

        final ClientModel cm = new ClientModel();
        cm.setId(client.getId());
        cm.setRef(client.getRef());
        // The name is trimmed before storing, so surrounding whitespace never reaches the server.
        cm.setName(name.trim());

        // The partial model only carries id, ref and name; a row count below 1 means nothing
        // matched and no sync is sent.
        final int updated = getClientAccess().update(sdkContext.getUserId(), cm, false);
        if (updated < 1) {
            Log.w(TAG, "No rows changed while updating client name");
            return false;
        }

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.addOrReplaceClient(getClientAccess().toParent(cm));
        saveAndSync(sdkContext, changeSet);
        return true;
    }

    /**
     * Updates this client's callout override locally and syncs it.
     *
     * @param calloutPref The new pref.
     * @return True if the update succeeded, false otherwise.
     */
    public static boolean updateClientCallOutPref(final SdkContext sdkContext, final String calloutPref) {
        ArgUtils.notBlank(calloutPref, "calloutPref");

        // Reads the current client of this context; unlike the rename path there is no ownership
        // check here.
        ApiClient client = getClientAccess().get(sdkContext.getUserId(), sdkContext.getClientId());

        final ClientModel cm = new ClientModel();
        cm.setId(client.getId());
        cm.setRef(client.getRef());
        cm.setCalloutOverride(calloutPref);

        final int updated = getClientAccess().update(sdkContext.getUserId(), cm, false);
        if (updated < 1) {
            Log.w(TAG, "No rows changed while updating client callout pref");
            return false;
        }

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.addOrReplaceClient(getClientAccess().toParent(cm));
        saveAndSync(sdkContext, changeSet);
        return true;
    }

    /**
     * Saves the client model to the database and syncs it with the EldeNor server.
     *
     * @param sdkContext      The sdk context.
     * @param updatedClientModel The updated client model to save and sync to the server.
     */
    public static boolean saveAndSyncClient(final SdkContext sdkContext, final ClientModel updatedClientModel) {

        final BaseApiEntityAccess<ClientModel, ApiClient> clientModelAccess = getClientAccess();

        // The local save comes before the sync so the change survives if the network call fails.
        clientModelAccess.save(sdkContext.getUserId(), updatedClientModel, false, false, false);

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();

        final ApiClient apiClient = clientModelAccess.toParent(updatedClientModel);

        // The change set carries only this one client.
        changeSet.setClients(Collections.singletonList(apiClient));
        saveAndSync(sdkContext, changeSet);

        return true;
    }

    /**
     * Updates the client device record with the passed in device id.
     *
     * @param userId   The user owner of the client.
     * @param clientId The client id to update.
     * @param deviceId The device id to update the client record with.
     * @return A boolean indicating whether the client device update was successful or not.
     */
    public static boolean updateClientDevice(Connection<EldeNor> connection, String userId, String clientId, final String deviceId) {
        // Both the device and the client must exist locally; either missing returns false without
        // contacting the server.
        final DeviceModel deviceModel = getDeviceAccess().get(userId, deviceId);
        if (deviceModel == null) {
            Log.w(TAG, "Failed to fetch device record for client.device update");
            return false;
        }

        final ClientModel clientModel = getClientAccess().get(userId, clientId);
        if (clientModel == null) {
            Log.w(TAG, "Failed to fetch client record for client.device update");
            return false;
        }

        clientModel.setDevice(deviceModel);

        // Any server failure, including a second auth failure after refresh, returns false and
        // leaves the local record unchanged.
        try {
            final co.eldenor.client.api.ClientOperations clientOperations = BaseOperations.getClientOperations(connection);

            // Retry for refreshed token
            try {
                clientOperations.updateClient(getClientAccess().toParent(clientModel));
            } catch (NotAuthorizedException e) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
                connection.refresh();
                clientOperations.updateClient(getClientAccess().toParent(clientModel));
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to update client's device field on server", e);
            return false;
        }

        // The local save happens only after the server update succeeded.
        if (getClientAccess().save(userId, clientModel) == null) {
            Log.e(TAG, "Failed to save updated client record");
            return false;
        }

        return true;
    }

    /**
     * Update the field "clientDataMaxAge".
     */
    public static boolean updateClientMaxAge(final SdkContext sdkContext, final Long clientDataMaxage) {

        ApiClient client = getClientAccess().get(sdkContext.getUserId(), sdkContext.getClientId());
        ArgUtils.check(client != null, "No client found with id " + sdkContext.getClientId());
        // Same ownership rule as renaming: the SDK user must own the client of this context.
        ArgUtils.check(client.getOwner() != null && sdkContext.getUserId().equals(client.getOwner().getId()), "SDK user does not own client");

        final ClientModel cm = new ClientModel();
        cm.setId(client.getId());
        cm.setRef(client.getRef());
        cm.setClientDataMaxAge(clientDataMaxage);

        // A count below 1 means no matching local row, so nothing is synced and false is returned.
        final int updated = getClientAccess().update(sdkContext.getUserId(), cm, false);
        if (updated < 1) {
            Log.w(TAG, "No rows changed while updating client name");
            return false;
        }

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.addOrReplaceClient(getClientAccess().toParent(cm));
        saveAndSync(sdkContext, changeSet);
        return true;
    }

    public static boolean deleteForDevice(final SdkContext sdkContext, final String deviceLocalId) {

        final DeviceModel device = getDeviceAccess().get(sdkContext.getUserId(), deviceLocalId);
        ArgUtils.notNull(device, "device");

        // The user's client on that device is deleted on the server.
        final String clientId = findClientIdByDeviceId(sdkContext.getUserId(), device.getId());
        if (clientId == null) {
            Log.w(TAG, "No client found for device " + deviceLocalId);
            return false;
        }
        final co.eldenor.client.api.ClientOperations clientOperations = BaseOperations.getClientOperations(sdkContext.getConnection());

        // Retry for refreshed token
        try {
            clientOperations.deleteClient(clientId);
        } catch (NotAuthorizedException e) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            sdkContext.getConnection().refresh();
            clientOperations.deleteClient(clientId);
        }
        return true;
    }

    /**
     * Search clients and check if one is associated with the device id.
     *
     * @param deviceId The device id to match client id against.
     * @return The clientId if one is found, null otherwise.
     */
    private static String findClientIdByDeviceId(final String userId, final String deviceId) {
        DeviceModel deviceModel = getDeviceAccess().get(userId, deviceId);
        // Clients found for the device are assumed ordered newest first, since the first is used
        // when there are several.
        List<ClientModel> clients = getClientAccess().getByDevice(userId, deviceModel, true);
        // No local device record or no matching client both end in null, which sends init on to
        // the server lookup.
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        if (clients.size() > 1) {
            Log.d(TAG, "Multiple clients matching deviceId found, using the most recent");
        }

        return clients.get(0).getId();
    }
}
