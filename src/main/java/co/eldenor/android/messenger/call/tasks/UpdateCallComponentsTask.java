/*
 * Loads a conference call, its caller, the user who started it and the call's conversation from
 * the local store on a background thread, and hands them to a conference view manager. The
 * constructor captures the ids and the video flag, and doInBackground does every lookup against
 * the active user's context. It resolves the starter's user id into a field before handing
 * everything over, because setComponentModels reads that field. The manager is held weakly, so if
 * it is collected while the task runs, the loaded models are dropped.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.call.views.ConferenceViewManager;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.ConversationModel;

import java.lang.ref.WeakReference;

/**
 * Retrieves the call related models from the db and passes them
 * to the conference view for ui purposes
 */
public class UpdateCallComponentsTask extends AsyncTask<Void, Void, Void> {

    private String mConferenceUserId;
    private Long mConferenceCallId, mConferenceCallerId;
    private Boolean mIsVideoCall;
    private String mStartedByUserId;
    /**
     * Weak so that a pending task does not keep the view manager alive; setComponentModels checks
     * for a cleared reference.
     */
    private WeakReference<ConferenceViewManager> mViewManagerRef;

    public UpdateCallComponentsTask(ConferenceViewManager viewManager,
                                    String conferenceUserId,
                                    Long conferenceCallId,
                                    Long conferenceCallerId,
                                    Boolean isVideoCall) {
        mViewManagerRef = new WeakReference<>(viewManager);
        mConferenceUserId = conferenceUserId;
        mConferenceCallId = conferenceCallId;
        mConferenceCallerId = conferenceCallerId;
        mIsVideoCall = isVideoCall;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Any failure, such as no active user context or a call with no conversation, throws
        // inside this block and is only printed, so the view manager is never updated.
        try {
            SdkContext context = MainApplication.getActiveUserContext();
            BaseEntityAccess conferenceCallAccess = EldeNorOrm.conferenceCallModelAccess();
            BaseEntityAccess conferenceCallerAccess = EldeNorOrm.conferenceCallerModelAccess();
            BaseApiEntityAccess conversationAccess = EldeNorOrm.conversationModelAccess();

            ConferenceCallModel conferenceCall = (ConferenceCallModel) conferenceCallAccess.get(context.getUserId(), mConferenceCallId);
            ConferenceCallerModel conferenceCaller = (ConferenceCallerModel) conferenceCallerAccess.get(context.getUserId(), mConferenceCallerId);

            // Must run before setComponentModels, which passes mStartedByUserId on.
            getStartedByUserId(context);

            ConversationModel conversation = (ConversationModel) conversationAccess.get(context.getUserId(), conferenceCall.getConversation().getId(), false, false);

            // Runs inside doInBackground, so the manager receives the models on the AsyncTask
            // worker thread.
            setComponentModels(conversation, conferenceCall, conferenceCaller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the models that will be used to populate the ui views
     *
     * @param convo            - given conversation model
     * @param conferenceCall   - given conference call model
     * @param conferenceCaller - given caller
     */
    private void setComponentModels(ConversationModel convo, ConferenceCallModel conferenceCall, ConferenceCallerModel conferenceCaller) {
        ConferenceViewManager viewManager = mViewManagerRef.get();
        if (viewManager != null) {
            viewManager.setCallPackageOnView(convo, mConferenceUserId, mStartedByUserId, conferenceCall, conferenceCaller, mIsVideoCall);
        }
    }

    /**
     * Fills mStartedByUserId with the user id of the stored conference user; it stays null when no
     * conference user id was given or none is stored under it.
     */
    private void getStartedByUserId(SdkContext context) {
        BaseApiEntityAccess user = EldeNorOrm.conferenceUserModelAccess();
        if (null != mConferenceUserId) {
            ConferenceUserModel conferenceUser = (ConferenceUserModel) user.get(context.getUserId(), mConferenceUserId);
            if (null != conferenceUser) {
                mStartedByUserId = conferenceUser.getUser().getId();
            }
        }
    }

}
