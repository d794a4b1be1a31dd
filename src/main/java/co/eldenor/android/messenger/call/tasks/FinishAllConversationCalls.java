/*
 * Finishes the current user's calls in one conversation, either on a background thread through
 * execute or directly through the static method. It finds the conference user for the stored
 * provider preference and loads that user's calls for the conversation, skipping unsupported
 * providers. For each remaining call it marks this client's unleft callers finished and syncs
 * them. For calls the user started, it also finishes and syncs the call and posts a
 * CallCreationFailedEvent. Any exception is logged and swallowed.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.ConferenceCallAccess;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.event.CallCreationFailedEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceCallOperations;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import java.util.List;

public class FinishAllConversationCalls extends AsyncTask<Void, Void, Void> {
    private static final String TAG = FinishAllConversationCalls.class.getSimpleName();

    private Long mConversationId;

    public FinishAllConversationCalls(Long conversationId) {
        mConversationId = conversationId;
    }

    @Override
    public Void doInBackground(Void... params) {
        finishConversationCalls(mConversationId);
        return null;
    }

    public static void finishConversationCalls(Long conversationId) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // With no active user context nothing is done; the same holds when no conference user
            // is found.
            if (sdkContext != null) {
                ConferenceCallAccess callAccess = EldeNorOrm.conferenceCallModelAccess();
                ConferenceCallerAccess callerAccess = EldeNorOrm.conferenceCallerModelAccess();
                ConferenceUserModel user = getConferenceUser(sdkContext);
                if (user != null) {
                    List<ConferenceCallModel> callsInConversation = callAccess.getUserCreatedCallsForConversation(sdkContext, conversationId, user.getLocalId());
                    // Converts the active client's server id into its local id, which is passed
                    // with the user and call local ids to the caller query.
                    Long clientLocalId = EldeNorOrm.clientModelAccess().serverToLocal(sdkContext.getUserId(), sdkContext.getClientId());
                    for (ConferenceCallModel call : callsInConversation) {
                        // A call with an unsupported provider is left untouched, both its callers
                        // and the call itself.
                        if (!ClientModel.Provider.isSupportedProvider(call.getProvider())) {
                            continue;
                        }

                        List<ConferenceCallerModel> callers = callerAccess.getUnleftCallersForCall(sdkContext, user.getLocalId(), call.getLocalId(), clientLocalId);
                        for (ConferenceCallerModel caller: callers) {
                            ConferenceCallerOperations.markCallerAsFinishedAndSync(sdkContext, caller);
                        }

                        // sameByRef compares the call's starter with the current conference user.
                        // Only on a match is the whole call finished and an event posted carrying
                        // the call's server id and the text "Call Timed Out".
                        if (BaseEntityAccess.sameByRef(call.getStartedBy(), user)) {
                            ConferenceCallOperations.markCallAsFinishedAndSync(sdkContext, call);
                            Log.d(TAG, "Finishing call - " + call.getLocalId());
                            SdkEventBus.getInstance().post(new CallCreationFailedEvent(call.getId(), "Call Timed Out"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves earlier callers and calls already finished and skips all
            // the rest.
            Log.e(TAG, "Failed to finish conversation calls", e);
        }
    }

    private static ConferenceUserModel getConferenceUser(SdkContext context) {
        // The provider comes from a per-user preference, and the conference user is looked up by
        // user id, that provider and the self user id, so the result may be null.
        String providerPref = SdkContextPrefs.getInstance().getProviderPref(context.getUserId());
        ConferenceUserModel user = EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(context.getUserId(), providerPref,
                context.getSelfUserId());
        return user;
    }
}
