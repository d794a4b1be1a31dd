/*
 * Creates conference caller records, which tie a conference user, a conference call and a client
 * together, and syncs them to the server. A caller is first written locally with links resolved
 * from local ids. If the conference user has no link yet, it is created and synced on the spot.
 * Single-caller syncs check that the call and user links carry server ids: a caller missing either
 * is saved as "failed" and not sent. A valid caller goes out under its own caller event type, and
 * a "conference_caller_start_call" sync posts the returned call transaction id on the SDK event
 * bus. createCallerAnsweredTask runs this whole path on a background AsyncTask when an incoming
 * call is accepted.
 */
package co.eldenor.android.sdk.operation;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.event.CallTransactionCreatedEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.client.api.ApiConferenceCaller;
import co.eldenor.client.api.ApiConferenceUser;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Collections;
import java.util.Date;
import java.util.List;

// ==============================================
// ConferenceCaller Operations
// ==============================================

/**
 * Encapsulates all operations related to the {@link ConferenceCallerModel} object.
 */
public class ConferenceCallerOperations extends BaseOperations {

    /**
     * Log tag used by this class's error and debug messages.
     */
    public static final String TAG = ConferenceCallerOperations.class.getSimpleName();

    /**
     * Create a ConferenceCaller locally.
     */
    public static ConferenceCallerModel createConferenceCaller(
            final SdkContext sdkContext,
            final Long conferenceUserLocalId, final Long conferenceCallLocalId, final Long clientLocalId, final String callerEventType) {
        // Same as the full overload, with the caller's status fixed to "created".
        return createConferenceCaller(sdkContext, conferenceUserLocalId, conferenceCallLocalId, clientLocalId, callerEventType, "created");
    }

    /**
     * Create a ConferenceCaller locally.
     *
     * @param sdkContext           The application provided sdk context.
     * @param conferenceCallLocalId   The local id of the conference call associated with the caller.
     * @param clientLocalId   The local id of the client associated with the caller.
     * @param status          The status of the caller.
     * @param conferenceUserLocalId The local id of the conference user associated with the caller.
     * @return The conference caller model.
     */
    public static ConferenceCallerModel createConferenceCaller(final SdkContext sdkContext,
                                                               final Long conferenceUserLocalId, final Long conferenceCallLocalId, final Long clientLocalId, final String callerEventType, final String status) {
        // The provider preference stored for this user is needed only if the conference user must
        // be created while resolving its link.
        final String providerPref = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
        final ConferenceCallerModel conferenceCallerModel = new ConferenceCallerModel();
        conferenceCallerModel.setUser(getApiEntityLink(sdkContext, providerPref, conferenceUserLocalId));
        conferenceCallerModel.setCall(EldeNorOrm.conferenceCallModelAccess().getLink(sdkContext.getUserId(), conferenceCallLocalId));
        conferenceCallerModel.setClient(EldeNorOrm.clientModelAccess().getLink(sdkContext.getUserId(), clientLocalId));
        conferenceCallerModel.setStatus(status);
        conferenceCallerModel.setCallerEventType(callerEventType);

        // The value returned by create is not used; the method returns the model instance it
        // built.
        EldeNorOrm.conferenceCallerModelAccess().create(sdkContext.getUserId(), conferenceCallerModel, true, true);
        return conferenceCallerModel;
    }

    private static ApiEntityLink<ApiConferenceUser> getApiEntityLink(SdkContext sdkContext, String providerPref, Long conferenceUserLocalId) {
        final BaseApiEntityAccess<ConferenceUserModel, ApiConferenceUser> conferenceUserModelBaseApiEntityAccess = EldeNorOrm.conferenceUserModelAccess();

        // A null link means no conference user record was found for this local id. In that case
        // one is created, the link is read again, and the new user is synced. If the link's server
        // id is still null when the caller syncs, syncCallerRecordsIfValid marks the caller
        // failed.
        ApiEntityLink<ApiConferenceUser> apiEntityLink = conferenceUserModelBaseApiEntityAccess.getLink(
                sdkContext.getUserId(), conferenceUserLocalId);

        // If no conference user link exists, create the conference user and sync it.
        if (apiEntityLink == null) {
            ConferenceUserModel conferenceUserModel = ConferenceUserOperations.createConferenceUser(sdkContext, providerPref, conferenceUserLocalId);
            apiEntityLink = conferenceUserModelBaseApiEntityAccess.getLink(sdkContext.getUserId(), conferenceUserLocalId);
            ConferenceUserOperations.sync(sdkContext, conferenceUserModel);
        }
        return apiEntityLink;
    }

    /**
     * Sync the conference caller immediately.
     * Making sure conferenceCaller record is valid before syncing and saving.
     *
     * @param sdkContext
     * @param conferenceCallerModel The conference Caller model.
     * @param save                Whether to save the record before syncing.
     * @return The persisted conference Caller model.
     */
    public static ConferenceCallerModel sync(final SdkContext sdkContext, final ConferenceCallerModel conferenceCallerModel,
                                             final boolean save) {

        final BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> access = EldeNorOrm.conferenceCallerModelAccess();
        // With save false, the caller is only checked and synced; a failing caller is still saved
        // with status "failed".
        if (save) access.save(sdkContext.getUserId(), conferenceCallerModel);

        Long callTransactionId = syncCallerRecordsIfValid(sdkContext, conferenceCallerModel);

        // getCallerEventType() is dereferenced here, so it must be non-null. The event is posted
        // only for a start-call caller that actually synced and got a non-null id back.
        if (conferenceCallerModel.getCallerEventType().equals("conference_caller_start_call") && callTransactionId != null) {
            SdkEventBus.getInstance().post(new CallTransactionCreatedEvent(callTransactionId));
        }

        return conferenceCallerModel;
    }

    /**
     * Sync each of the given conference callers if it is valid.
     */
    public static void sync(final SdkContext sdkContext, final List<ConferenceCallerModel> confCallers) {
        // Each caller is checked and synced one by one under its own event type. No save is done
        // beforehand, no transaction event is posted, and invalid callers are marked failed
        // individually.
        for (ConferenceCallerModel caller : confCallers) syncCallerRecordsIfValid(sdkContext, caller);
    }

    /**
     * Sync a list of conference callers immediately.
     *
     * @param sdkContext
     * @param listCallers List of conference callers models to sync and save.
     * @param save        Whether to save the record before syncing.
     * @return The persisted conference callers models.
     */
    public static List<ConferenceCallerModel> sync(final SdkContext sdkContext, final List<ConferenceCallerModel> listCallers,
                                                   final boolean save) {
        final BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> access = EldeNorOrm.conferenceCallerModelAccess();

        // Unlike the per-caller overload, this batch skips the server-id check and sends every
        // caller in one change set under "conference_caller_updated".
        if (save) access.save(sdkContext.getUserId(), listCallers);

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConferenceCallers(access.toParent(listCallers));
        changeSet.setEventType("conference_caller_updated");

        saveAndSync(sdkContext, changeSet);
        return listCallers;
    }


    /**
     * Mark caller as left, update status and date, and sync immediately.
     */
    public static void markCallerAsFinishedAndSync(final SdkContext sdkContext, final ConferenceCallerModel conferenceCallerModel) {

        final BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> access = EldeNorOrm.conferenceCallerModelAccess();

        // Only callers that already have a server id are marked left and synced; others are left
        // untouched.
        if (conferenceCallerModel.getId() != null) {

            conferenceCallerModel.setLeftAt(new Date());
            conferenceCallerModel.setStatus("left");

            access.save(sdkContext.getUserId(), conferenceCallerModel);

            final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
            changeSet.setConferenceCallers(Collections.singletonList(access.toParent(conferenceCallerModel)));
            // The caller's existing event type is reused for the leave update; it is not changed
            // here.
            changeSet.setEventType(conferenceCallerModel.getCallerEventType());

            saveAndSync(sdkContext, changeSet);
        }
    }

    private static Long syncCallerRecordsIfValid(SdkContext sdkContext, ConferenceCallerModel conferenceCallerModel) {
        final BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> access = EldeNorOrm.conferenceCallerModelAccess();
        Long callTransactionId = null;
        // Both links are dereferenced, so getCall() and getUser() must be non-null. For example, a
        // caller whose call link has a null server id gets status "failed", is saved locally, is
        // not sent, and the method returns null.
        if (conferenceCallerModel.getCall().getId() == null || conferenceCallerModel.getUser().getId() == null) {
            conferenceCallerModel.setStatus("failed");
            access.save(sdkContext.getUserId(), conferenceCallerModel);
        } else {
            final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
            changeSet.setConferenceCallers(Collections.singletonList(access.toParent(conferenceCallerModel)));
            changeSet.setEventType(conferenceCallerModel.getCallerEventType());
            callTransactionId = saveAndSync(sdkContext, changeSet);

        }
        return callTransactionId;
    }

    public static void createCallerAnsweredTask(final SdkContext sdkContext, final Long call) {
        // Runs the answer flow off the main thread. Any exception is logged and swallowed. When
        // sdkContext is null, no record is created, but the notification is still cancelled.
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                try {
                    if (sdkContext != null) {
                        final String providerPref = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
                        ClientModel clientModel = EldeNorOrm.clientModelAccess().get(sdkContext.getUserId(), sdkContext.getClientId());
                        ConferenceUserModel conferenceUserModel = EldeNorOrm.conferenceUserModelAccess()
                                .getConferenceUserSelf(sdkContext.getUserId(), providerPref, sdkContext.getSelfUserId());
                        // A caller is created only if a conference user for self already exists,
                        // recorded as "conference_caller_accept_call" with status "accepted".
                        // Otherwise the run only creates and syncs that conference user, and no
                        // caller record is made.
                        if (conferenceUserModel != null) {
                            ConferenceCallerModel conferenceCallerModel = createConferenceCaller(
                                    sdkContext,
                                    conferenceUserModel.getLocalId(),
                                    call,
                                    clientModel.getLocalId(),
                                    "conference_caller_accept_call",
                                    "accepted");
                            ConferenceCallerOperations.sync(sdkContext, conferenceCallerModel, true);

                        } else {
                            // No conference user for self yet, so create and sync one
                            ConferenceUserModel newConferenceUser = ConferenceUserOperations.createConferenceUser(sdkContext, providerPref, sdkContext.getSelfUserId());
                            ConferenceUserOperations.sync(sdkContext, newConferenceUser);
                            Log.d(TAG, "Failed to create caller record, conference user was null. Creating new conference user.");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating caller answer call", e);
                }
                // This runs after the try/catch, so the incoming call notification is cancelled
                // whether the caller record was created, skipped or failed.
                IncomingCallNotification.cancelNotification(call);
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    Toast.makeText(EldeNorOrm.context(), "Failed to create caller record.", Toast.LENGTH_SHORT).show();
                }


            }
        };
        task.execute();
    }

}
