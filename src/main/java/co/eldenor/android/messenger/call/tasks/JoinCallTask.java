/*
 * Joins a conversation's active conference call on a background thread and tells the user when
 * that fails. onPreExecute shows the fragment's call progress view. doInBackground finds the self
 * conference user and the active call for the preferred provider, obtains a caller (reusing an
 * unsynced one or creating a new one) and syncs it. onPostExecute shows a short toast when that
 * returned false. The fragment is held through a WeakReference, so the task does not keep it
 * reachable.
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
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import java.lang.ref.WeakReference;

public class JoinCallTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<MessageListFragment> mRef;

    private Long mConversationId;

    public JoinCallTask(MessageListFragment fragment, Long conversationId) {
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
    public Boolean doInBackground(Void... params) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            String provider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
            ConferenceUserModel conferenceUserModel = getConferenceUser(sdkContext, provider);
            ConferenceCallModel callModel = getConferenceCall(sdkContext, provider);
            // Both the call and the user must exist; otherwise the join counts as failed and the
            // toast follows.
            if (callModel != null && conferenceUserModel != null) {
                ConferenceCallerModel newCaller = createConferenceCaller(sdkContext, conferenceUserModel, callModel);
                return syncCaller(sdkContext, newCaller);
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        MessageListFragment fragment = mRef.get();
        // The toast appears only while the fragment is still reachable, though it uses the
        // application context; success shows nothing here.
        if (fragment != null && !result) {
            ToastUtils.showShortToast(MainApplication.getAppContext(), "Unable to join call.");
        }
    }

    private Boolean syncCaller(SdkContext context, ConferenceCallerModel newCaller) {
        // Only a caller without a server id is synced. One that already has an id returns false,
        // which is reported as a failed join.
        if (newCaller.getId() == null) {
            ConferenceCallerOperations.sync(context, newCaller, false);
            return true;
        }
        return false;
    }

    private ConferenceCallModel getConferenceCall(SdkContext sdkContext, String conference) {
        return EldeNorOrm.conferenceCallModelAccess().getActiveConferenceCall(sdkContext, conference, mConversationId);
    }


    private ConferenceUserModel getConferenceUser(SdkContext context, String conference) {
        return EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(context.getUserId(), conference,
                context.getSelfUserId());
    }

    /**
     * Create a ConferenceCallerModel.
     * If this client already has an unsynced caller for the call, return that one
     */
    private ConferenceCallerModel createConferenceCaller(SdkContext context, ConferenceUserModel user,
                                                         ConferenceCallModel callModel) {
        Long clientLocalId = EldeNorOrm.clientModelAccess().serverToLocal(context.getUserId(), context.getClientId());
        ConferenceCallerModel callerModel = EldeNorOrm.conferenceCallerModelAccess().getFirstUnleftCallerByCall(context, clientLocalId, callModel.getLocalId());
        // With no unleft caller (null), a new caller is created. An unleft caller that already has
        // a server id is also replaced by a new one, and only an unleft caller without an id is
        // returned for reuse.
        if (callerModel == null || callerModel.getId() != null) {
            // The client is loaded by its server ids so that its local id can be given to the new
            // caller, together with the user and call local ids.
            ClientModel clientModel = EldeNorOrm.clientModelAccess().get(context.getUserId(), context.getClientId());
            return ConferenceCallerOperations.createConferenceCaller(context, user.getLocalId(), callModel.getLocalId(),
                    clientModel.getLocalId(), "conference_caller_join_call");
        }
        return callerModel;
    }
}
