/*
 * Starts a conference call in a conversation from a message list screen. It shows a progress view,
 * finishes the conversation's existing calls, then finds or creates the current user's conference
 * user, call and caller records. Each pass syncs only the first of the three records still lacking
 * a server id. If all three already have ids, the pass counts as a failure and marks the caller,
 * and the call if the user started it, as failed. At most two passes run, and a toast reports
 * failure.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceCallOperations;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.operation.ConferenceUserOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;

import java.lang.ref.WeakReference;

public class StartCallTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Held weakly so the task does not keep a closed fragment alive; every use checks for null.
     */
    private WeakReference<MessageListFragment> mRef;
    private Long mConversationId;

    public StartCallTask(MessageListFragment fragment, Long conversationId) {
        mRef = new WeakReference<>(fragment);
        mConversationId = conversationId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        MessageListFragment fragment = mRef.get();
        if (fragment != null) {
            fragment.showCallProgressView();
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        FinishAllConversationCalls.finishConversationCalls(mConversationId);

        // A second pass runs only when the first returns false, for example when no user is active
        // or all three records already had server ids.
        boolean result = startCall();
        if (!result) {
            result = startCall();
        }

        return result;
    }

    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        MessageListFragment fragment = mRef.get();
        // On failure the toast is shown only if the fragment is still alive; success does nothing
        // here.
        if (!success) {
            if (fragment != null) {
                ToastUtils.showLongToast(fragment.getActivity(), "Failed to start call");
            }
        }
    }

    /**
     * Returns true when a sync was issued for one record, and false when no user is active or
     * nothing was left to sync.
     */
    private boolean startCall() {
        SdkContext context = MainApplication.getActiveUserContext();
        boolean shouldSyncItems = false;

        if (context != null) {
            String provider = SdkContextPrefs.getInstance().getProviderPref(context.getUserId());

            ConferenceUserModel conferenceUserModel = createConferenceUser(context, provider);

            ConferenceCallModel conferenceCallModel = createConferenceCall(context, provider, conferenceUserModel);

            ConferenceCallerModel callerModel = createConferenceCaller(context, conferenceUserModel, conferenceCallModel);

            shouldSyncItems = syncItems(context, conferenceUserModel, conferenceCallModel, callerModel);
            // Nothing needed syncing. The call is marked failed and saved only if didUserStartCall
            // says the user started it, while the caller is marked failed and synced in every
            // case.
            if (!shouldSyncItems) {
                if (ConferenceCallWorker.didUserStartCall(context, conferenceCallModel)) {
                    conferenceCallModel.setStatus("failed");
                    EldeNorOrm.conferenceCallModelAccess().save(context.getUserId(), conferenceCallModel);
                    ConferenceCallOperations.sync(context, conferenceCallModel, false);
                }

                callerModel.setStatus("failed");
                ConferenceCallerOperations.sync(context, callerModel, true);
            }
        }

        return shouldSyncItems;
    }

    /**
     * Checks the records in creation order and syncs only the first without a server id. For
     * example, if the user has an id and the call does not, only the call is synced and true is
     * returned, leaving the caller for a later pass.
     */
    private boolean syncItems(SdkContext sdkContext, ConferenceUserModel conferenceUserModel, ConferenceCallModel conferenceCallModel, ConferenceCallerModel callerModel) {
        boolean shouldSyncItems = true;

        if (conferenceUserModel.getId() == null) {
            ConferenceUserOperations.sync(sdkContext, conferenceUserModel);

        } else if (conferenceCallModel.getId() == null) {
            ConferenceCallOperations.sync(sdkContext, conferenceCallModel, false);

        } else if (callerModel.getId() == null) {
            ConferenceCallerOperations.sync(sdkContext, callerModel, false);

        } else {
            shouldSyncItems = false;
        }

        return shouldSyncItems;
    }

    private ConferenceUserModel createConferenceUser(SdkContext sdkContext, String provider) {
        ConferenceUserModel conferenceUserModel;

        // Reuses the current user's conference user for this provider when one exists, otherwise
        // creates one from the self user id.
        conferenceUserModel = EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(sdkContext.getUserId(), provider, sdkContext.getSelfUserId());
        if (conferenceUserModel == null) {
            conferenceUserModel = ConferenceUserOperations.createConferenceUser(sdkContext, provider, Long.valueOf(sdkContext.getSelfUserId()));
        }

        return conferenceUserModel;
    }

    private ConferenceCallModel createConferenceCall(SdkContext sdkContext, String provider, ConferenceUserModel conferenceUserModel) {
        ConferenceCallModel conferenceCallModel;

        // Reuses a call this conference user created in the conversation, otherwise creates one,
        // keyed by local ids.
        conferenceCallModel = EldeNorOrm.conferenceCallModelAccess().getUserCreatedConferenceCall(sdkContext, provider, mConversationId, conferenceUserModel.getLocalId());
        if (conferenceCallModel == null) {
            conferenceCallModel = ConferenceCallOperations.createConferenceCall(sdkContext, provider, conferenceUserModel.getLocalId(), mConversationId);
        }

        return conferenceCallModel;
    }

    private ConferenceCallerModel createConferenceCaller(SdkContext sdkContext, ConferenceUserModel conferenceUserModel, ConferenceCallModel conferenceCallModel) {
        ConferenceCallerModel callerModel;

        // The client's server id is mapped to its local id because the caller lookup matches on
        // local ids.
        Long clientId = EldeNorOrm.clientModelAccess().serverToLocal(sdkContext.getUserId(), sdkContext.getClientId());

        // Looks for a caller in created status for this client, conference user and call, so a
        // repeated pass reuses it instead of creating another.
        callerModel = EldeNorOrm.conferenceCallerModelAccess().getConferenceCallerStatusCreated(sdkContext.getUserId(), clientId, conferenceUserModel.getLocalId(), conferenceCallModel.getLocalId());

        if (callerModel == null) {
            ClientModel clientModel = EldeNorOrm.clientModelAccess().get(sdkContext.getUserId(), sdkContext.getClientId());
            callerModel = ConferenceCallerOperations.createConferenceCaller(sdkContext,conferenceUserModel.getLocalId(), conferenceCallModel.getLocalId(), clientModel.getLocalId(), "conference_caller_start_call");
        }

        return callerModel;
    }
}
