/*
 * Acts on one synced conference call by reading its stored copy and running at most one of three
 * handlers, chosen from the call status and a saved process state. A created call that this user
 * started launches caller sync work. A started call that someone else started posts an incoming
 * call event when no caller exists for it yet. A call that leaves the created and started statuses
 * after reaching the started stage launches end-call work. The created and started paths first
 * pass allowCall, which also creates and syncs the self conference user when it is missing.
 */
package co.eldenor.android.sdk.sync_handler;

import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.operation.ConferenceUserOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.client.api.ApiContact;

public class ConferenceCallSyncHandler {

    private static final String TAG = "ConferenceCallSyncHandler";

    public static void handleCallSync(String userId, ConferenceCallModel updatedCall) {
        // Nothing to do for a call without a status
        if (StringUtils.isBlank(updatedCall.getStatus())) {
            return;
        }

        // Later decisions use the stored copy; the incoming model only supplies the status check
        // and the id.
        ConferenceCallModel call = EldeNorOrm.conferenceCallModelAccess().get(userId, updatedCall.getId());

        if (call == null) {
            return;
        }

        // All three flags are computed from the stored state before any update, so one sync runs
        // at most one branch. For example, stored state 0 with status "started" makes isNewCall
        // false and isStartedCall true, so the state becomes 2.
        boolean isNewCall = isNewCall(call);
        boolean isStartedCall = isStartedCall(call);
        boolean isNewFinishedCall = isNewFinishedCall(call);
        SdkContext syncContext = SdkContext.getInstance(userId);
        // This is true only when a context exists and no self conference user is found for the
        // provider preference. With a null context it stays false.
        boolean missingConferenceUser = syncContext != null && getConferenceUser(syncContext,
                SdkContextPrefs.getInstance().getProviderPref(syncContext.getUserId())) == null;
        // Process states: 0 = unprocessed, 1 = created handled, 2 = started handled, 3 = finished handled
        if (isNewCall) {
            // The process state is saved before the handler runs, so a repeated sync of the same
            // call cannot trigger the same handler twice even if the handler returns early. It is
            // not advanced while the self conference user is missing, so a later sync retries.
            if (!missingConferenceUser) {
                call = updateProcessState(userId, call, 1);
            }
            handleCreatedCall(userId, call);
        } else if (isStartedCall) {
            if (!missingConferenceUser) {
                call = updateProcessState(userId, call, 2);
            }
            handleStartedCall(userId, call);
        } else if (isNewFinishedCall) {
            // This branch has no missing-user guard, so state 3 is saved even if
            // handleFinishedCall returns early.
            call = updateProcessState(userId, call, 3);
            handleFinishedCall(userId, call);
        }

        // This checks the status after the branches have run. Any status other than "started" or
        // "created" cleans up notifications, and it does so again on every later sync of that
        // call.
        if (!isCallActive(call)) {
            NotifyWorker.cleanupCallNotifications(userId, call.getLocalId());
        }
    }

    /**
     * Posts an incoming call only when allowCall passes, the status is "started", and
     * ConferenceCallWorker reports that this user did not start the call.
     */
    public static void handleStartedCall(String userId, ConferenceCallModel call) {
        SdkContext sdkContext = SdkContext.getInstance(userId);
        String conferenceProvider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
        ConferenceUserModel conferenceUser = getConferenceUser(sdkContext, conferenceProvider);

        if (!allowCall(conferenceUser, call, sdkContext)) {
            return;
        }
        Long callId = call.getLocalId();
        Bundle extras = new Bundle();
        extras.putLong("EXTRAS_CALL_ID", callId);

        if ("started".equals(call.getStatus()) && !ConferenceCallWorker.didUserStartCall(sdkContext, call)) {
            handleIncomingCall(userId, extras, callId);
        }
    }

    /**
     * Mirrors the started path but fires in the opposite case: the call is "created" and this user
     * started it. It then launches caller sync work tagged as a start-call event.
     */
    private static void handleCreatedCall(String userId, ConferenceCallModel call) {
        SdkContext sdkContext = SdkContext.getInstance(userId);
        if (sdkContext == null) {
            return;
        }
        String conferenceProvider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
        ConferenceUserModel conferenceUser = getConferenceUser(sdkContext, conferenceProvider);

        if (!allowCall(conferenceUser, call, sdkContext)) {
            return;
        }
        Long callId = call.getLocalId();
        Bundle extras = new Bundle();
        extras.putLong("EXTRAS_CALL_ID", callId);

        if ("created".equals(call.getStatus()) && ConferenceCallWorker.didUserStartCall(sdkContext, call)) {
            handleStartCallEvent(userId, extras);
        }
    }

    /**
     * The checks run in order and return false at the first failure. A missing conference user is
     * created and synced but the call is still refused; handleCallSync leaves the process state
     * unchanged in that case, so a later sync retries. The result is true only when no synced,
     * not-left caller exists for this user on the call, so a call the user is already in is not
     * handled again.
     */
    private static boolean allowCall(ConferenceUserModel localConferenceUser, ConferenceCallModel modelToCheck, SdkContext sdkContext) {
        boolean isCallAllowed = false;

        if (modelToCheck == null || sdkContext == null) {
            return isCallAllowed;
        }

        // The provider checked here comes from the call model, not from the stored provider
        // preference.
        String conferenceProvider = modelToCheck.getProvider();

        if (!ClientModel.Provider.isSupportedProvider(conferenceProvider)) {
            Log.e(TAG, conferenceProvider + " is not a supported provider");
            return isCallAllowed;
        }

        if (localConferenceUser == null) {
            createConferenceUserAndSync(sdkContext, conferenceProvider);
            return isCallAllowed;
        }

        if (!SdkContextPrefs.getInstance().getAccountCallFunctionPref(sdkContext.getUserId())) {
            return isCallAllowed;
        }
        ConferenceCallerModel callerForCurrentUser = getExistingCallerThatHasNotLeftCall(sdkContext.getUserId(),
                localConferenceUser.getLocalId(), modelToCheck.getLocalId());
        if (callerForCurrentUser == null) {
            isCallAllowed = true;
        }
        return isCallAllowed;
    }

    private static void createConferenceUserAndSync(SdkContext sdkContext, String provider) {
        ConferenceUserModel conferenceUser = ConferenceUserOperations.createConferenceUser(
                sdkContext, provider, sdkContext.getSelfUserId());
        ConferenceUserOperations.sync(sdkContext, conferenceUser);
    }

    /**
     * Returns the model from save, and the callers keep using that model for the handler that
     * follows.
     */
    private static ConferenceCallModel updateProcessState(String userId, ConferenceCallModel call, int processState) {
        Log.d(TAG, "Call id: " + call.getLocalId() + " process state: " + processState);
        call.setProcessState(processState);
        call = EldeNorOrm.conferenceCallModelAccess().save(userId, call);
        return call;
    }

    private static boolean isNewCall(ConferenceCallModel call) {
        return isCallActive(call) && call.getProcessState().intValue() == 0
                && "created".equals(call.getStatus());
    }

    /**
     * Accepting state 0 or 1 means a call seen first as created and then as started, and a call
     * first seen already started, both reach the started handler once.
     */
    private static boolean isStartedCall(ConferenceCallModel call) {
        return (call.getProcessState().intValue() == 0 ||
                call.getProcessState().intValue() == 1)
                && isCallActive(call) && "started".equals(call.getStatus());
    }

    /**
     * Only a call that reached state 2 counts as newly finished. A call that ends while still at
     * state 0 or 1 never launches end-call work.
     */
    private static boolean isNewFinishedCall(ConferenceCallModel call) {
        return !isCallActive(call) && call.getProcessState().intValue() == 2;
    }

    /**
     * Returns without launching work when no self conference user exists for the stored provider
     * preference.
     */
    private static void handleFinishedCall(String userId, ConferenceCallModel call) {
        SdkContext sdkContext = SdkContext.getInstance(userId);
        String conferenceProvider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
        ConferenceUserModel conferenceUser = EldeNorOrm.conferenceUserModelAccess().
                getConferenceUserSelf(sdkContext.getUserId(), conferenceProvider, sdkContext.getSelfUserId());
        if (conferenceUser == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putLong("EXTRAS_CALL_ID", call.getLocalId());
        SdkServiceLauncher.startConferenceCallWork(EldeNorOrm.context(), userId, "ACTION_END_CALL", extras);
    }

    private static boolean isCallActive(ConferenceCallModel call) {
        return "started".equals(call.getStatus()) ||
                "created".equals(call.getStatus());
    }

    /**
     * Skips the event when any caller is already stored for this call.
     */
    private static void handleIncomingCall(String userId, Bundle extras, Long callId) {
        boolean doesCallerExist = EldeNorOrm.conferenceCallerModelAccess().doesCallerExistForCall(userId, callId);
        if (!doesCallerExist) {
            IncomingCallEvent incomingCallEvent = getIncomingCallEvent(userId, extras.getString("EXTRAS_CONFERENCE_USER_ID"),
                    extras.getLong("EXTRAS_CALL_ID"));
            if (incomingCallEvent != null) {
                SdkContext.getEventBus().post(incomingCallEvent);
            }
        }
    }

    /**
     * Follows the call to the conference user who started it, then to that user's local id and
     * contact, and also loads the conversation. Any exception during these lookups is logged and
     * null is returned, which handleIncomingCall treats as no event.
     */
    public static IncomingCallEvent getIncomingCallEvent(String sdkUserId, String conferenceUserId, long callId) {
        try {
            BaseApiEntityAccess conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();
            BaseEntityAccess callAccess = EldeNorOrm.conferenceCallModelAccess();
            ContactAccess contactAccess = EldeNorOrm.contactModelAccess();
            BaseApiEntityAccess userAccess = EldeNorOrm.userModelAccess();
            BaseApiEntityAccess conversationAccess = EldeNorOrm.conversationModelAccess();

            ConferenceCallModel call = (ConferenceCallModel) callAccess.get(sdkUserId, Long.valueOf(callId));
            ConferenceUserModel conferenceUser = (ConferenceUserModel) conferenceUserAccess.get(sdkUserId, call.getStartedBy().getId());
            Long userId = userAccess.localId(sdkUserId, conferenceUser.getUser());
            ApiContact contact = contactAccess.getContactByUserId(sdkUserId, userId);
            ConversationModel conversation = (ConversationModel) conversationAccess.get(sdkUserId, call.getConversation().getId());

            String callerName = contact.getDisplayName();
            String subject = getSubject(conversation);
            return new IncomingCallEvent(callerName, conversation.getLocalId(), subject, userId, sdkUserId,
                    conferenceUserId, callId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create incoming call event", e);
            return null;
        }
    }

    /**
     * A blank subject falls back to a label based on member count: 3 or more members gives
     * "Group", and 2 gives "Direct".
     */
    private static String getSubject(ConversationModel conversation) {
        String subject;
        if (StringUtils.isBlank(conversation.getSubject())) {
            if (conversation.getMemberCount() >= 3) {
                subject = "Group";
            } else {
                subject = "Direct";
            }
        } else {
            subject = conversation.getSubject();
        }
        return subject;
    }

    /**
     * Tags the extras with the start-call caller event type before launching START_CALLER_SYNC
     * work.
     */
    private static void handleStartCallEvent(String userId, Bundle extras) {
        extras.putString("EXTRAS_CALLER_EVENT_TYPE", "conference_caller_start_call");
        SdkServiceLauncher.startConferenceCallWork(EldeNorOrm.context(), userId, "START_CALLER_SYNC", extras);
    }

    private static ConferenceUserModel getConferenceUser(SdkContext sdkContext, String provider) {
        return EldeNorOrm.conferenceUserModelAccess().
                getConferenceUserSelf(sdkContext.getUserId(), provider, sdkContext.getSelfUserId());
    }

    /**
     * A non-null result makes allowCall refuse the call, because this user already has a live
     * caller on it.
     */
    private static ConferenceCallerModel getExistingCallerThatHasNotLeftCall(String userId,
                                                                             Long localConferenceUserId,
                                                                             Long callId) {
        return EldeNorOrm.conferenceCallerModelAccess().getSyncedNotLeftConferenceCaller(
                userId, localConferenceUserId, callId
        );
    }
}
