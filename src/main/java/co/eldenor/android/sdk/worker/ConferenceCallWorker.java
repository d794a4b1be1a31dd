/*
 * Handles one call-related Intent per worker: doWork passes the stored Intent to onHandleIntent,
 * which finds the SdkContext from the "sdk_user_id" extra, loads the user's saved provider and
 * dispatches on the EXTRA_CALL_ACTION string. Start, join and end actions only post events on the
 * SDK event bus. Reject, end-all and sync actions read and update local conference user, caller
 * and call records through EldeNorOrm, then push them with the ConferenceCallOperations and
 * ConferenceCallerOperations sync calls. The provider must be loaded before any handler runs,
 * because every self conference user lookup passes it. A static call-active flag is shared by all
 * instances through its accessors.
 */
package co.eldenor.android.sdk.worker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.dao.api.ConferenceUserAccess;
import co.eldenor.android.sdk.event.EndIncomingCallEvent;
import co.eldenor.android.sdk.event.StartConferenceCallEvent;
import co.eldenor.android.sdk.event.SwitchCallEvent;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceCallOperations;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.sync_handler.ConferenceCallSyncHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConferenceCallWorker extends BaseWorker {

    private static final String TAG = ConferenceCallWorker.class.getSimpleName();
    /**
     * If the Intent holds a Bundle under this key, handlers read from that Bundle; otherwise they
     * read the Intent's top-level extras.
     */
    public static final String EXTRAS = "EXTRAS";
    public static final String ACTION_START_CALL = "START_CALL";
    public static final String ACTION_JOIN_CALL = "JOIN_CALL";
    public static final String ACTION_END_CALL = "ACTION_END_CALL";
    public static final String ACTION_START_CALLER_SYNC = "START_CALLER_SYNC";
    public static final String ACTION_REJECT_CALL = "ACTION_REJECT_CALL";
    public static final String ACTION_END_ALL_CALLS = "ACTION_END_ALL_CALLS";
    public static final String ACTION_USER_SYNCED = "START_USER_SYNC";

    public static final String ACTION_INCOMING_CALL_NOTIFY_IN_APP = "ACTION_INCOMING_CALL_NOTIFY_IN_APP";
    /**
     * Key whose string value picks the handler in onHandleIntent; the ACTION_ constants above are
     * the values it is compared against.
     */
    public static final String INTENT_EXTRA_CALL_ACTION = "EXTRA_CALL_ACTION";

    public static final String EXTRAS_CALLER_EVENT_TYPE = "EXTRAS_CALLER_EVENT_TYPE";
    public static final String EXTRAS_CALLER_ID = "EXTRAS_CALLER_ID";
    public static final String EXTRAS_CALL_ID = "EXTRAS_CALL_ID";
    public static final String EXTRAS_CONFERENCE_USER_ID = "EXTRAS_CONFERENCE_USER_ID";
    public static final String EXTRAS_CONVERSATION_ID = "EXTRAS_CONVERSATION_ID";
    public static final String EXTRAS_CONVERSATION_NAME = "EXTRAS_CONVERSATION_NAME";
    public static final String EXTRAS_DISPLAY_NAME = "EXTRAS_DISPLAY_NAME";
    public static final String EXTRAS_USER_ID = "EXTRAS_USER_ID";
    /**
     * Static, so one value is shared by every ConferenceCallWorker; within this class only
     * getIsCallActive and setIsCallActive touch it.
     */
    private static boolean isCallActive;


    /**
     * Set once by the constructor and processed each time doWork runs.
     */
    private Intent mWork;


    /**
     * Filled at the start of onHandleIntent for the resolved user; the getConferenceUserSelf
     * lookups depend on it, so no handler may run before it is loaded.
     */
    private String mSavedProvider;


    public ConferenceCallWorker(Intent work) {
        mWork = work;

    }

    @Override
    public void doWork() {
        onHandleIntent(mWork);
    }

    private void onHandleIntent(Intent intent) {

        if (intent != null) {
            // A missing or unknown user id gives no context, and the Intent is dropped without
            // logging.
            SdkContext sdkContext = SdkContext.getInstance(intent.getStringExtra("sdk_user_id"));
            if (sdkContext == null) {
                return;
            }
            mSavedProvider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
            String action = intent.getStringExtra(INTENT_EXTRA_CALL_ACTION);
            Bundle extras = null;
            // The nested EXTRAS Bundle wins when present, so a sender can wrap the handler's
            // values instead of placing them at the top level.
            if (intent.getBundleExtra(EXTRAS) == null) {
                extras = intent.getExtras();
            } else {
                extras = intent.getBundleExtra(EXTRAS);
            }

            // An Intent without an action string is ignored entirely.
            if (action != null) {
                Log.d(TAG, "Received action: " + action);
                switch (action) {

                    // Start and join fall through to the same handler, so both end up posting a
                    // StartConferenceCallEvent.
                    case ACTION_START_CALL:
                    case ACTION_JOIN_CALL:
                        handleActionStartCall(sdkContext, extras);
                        break;
                    case ACTION_END_CALL:
                        handleActionEndCall(sdkContext, extras);
                        break;
                    case ACTION_REJECT_CALL:
                        handleActionRejectCall(sdkContext, extras);
                        break;
                    case ACTION_USER_SYNCED:
                        handleActionConferenceUserSynced(sdkContext);
                        break;
                    case ACTION_START_CALLER_SYNC:
                        handleActionConferenceCallerSync(sdkContext, extras);
                        break;
                    case ACTION_END_ALL_CALLS:
                        handleActionEndAllCalls(sdkContext);
                        break;
                    default:
                        Log.d(TAG, "Unknown call action");
                }
            }
        }

    }

    public static boolean getIsCallActive() {
        return isCallActive;
    }

    public static void setIsCallActive(boolean isActive) {
        isCallActive = isActive;
    }


    private void syncUserCreatedConferenceCalls(SdkContext sdkContext) {
        // Calls are started by the user's conference user, so its local id is matched, not the user's.
        ConferenceUserModel conferenceUserSelf = EldeNorOrm.conferenceUserModelAccess()
                .getConferenceUserSelf(sdkContext.getUserId(), mSavedProvider, sdkContext.getSelfUserId());
        if (conferenceUserSelf == null) {
            return;
        }
        ConferenceCallModel activeCall = EldeNorOrm.conferenceCallModelAccess()
                .getUserCreatedConferenceCall(sdkContext, mSavedProvider, conferenceUserSelf.getLocalId());

        // When the self user has no call that it created, there is nothing to sync.
        if (activeCall != null) {
            ConferenceCallOperations.sync(sdkContext, activeCall, false);
        }
    }

    /**
     * Ends every call for this user on this client, in this order: this client's unleft callers
     * are marked left, calls are then finished or deleted according to other clients' unleft
     * callers, notifications are cleared and all telecom connections are dropped. One leftAt time
     * is used for every caller and every call. Any exception is logged and skips the remaining
     * steps; for example, a failure in the call cleanup leaves notifications and telecom
     * connections in place.
     */
    private void handleActionEndAllCalls(SdkContext sdkContext) {
        try {
            Date leftAt = Calendar.getInstance().getTime();

            String userId = sdkContext.getUserId();
            ConferenceUserModel conferenceUserModelSelf = EldeNorOrm.conferenceUserModelAccess()
                    .getConferenceUserSelf(userId, mSavedProvider, sdkContext.getSelfUserId());
            if (conferenceUserModelSelf == null) {
                return;
            }
            ConferenceCallerAccess conferenceCallerAccess = EldeNorOrm.conferenceCallerModelAccess();
            // Caller queries use the local client id, so the SDK's server client id is converted
            // first.
            Long localClientId = EldeNorOrm.clientModelAccess().serverToLocal(userId, sdkContext.getClientId());
            cleanUpUnFinishedCallersForClient(sdkContext, leftAt, localClientId, conferenceCallerAccess);
            // These callers from other clients decide which calls must stay open in
            // cleanUpUnfinishedCalls.
            List<ConferenceCallerModel> unFinishedCallerModels = conferenceCallerAccess
                    .getUnLeftCallersForOtherClients(sdkContext, localClientId);
            List<ConferenceCallModel> unFinishedCalls = EldeNorOrm.conferenceCallModelAccess()
                    .getUserUnFinishedCalls(sdkContext, conferenceUserModelSelf.getLocalId());

            cleanUpUnfinishedCalls(sdkContext, leftAt, unFinishedCallerModels, unFinishedCalls);

            cleanUpAllCallNotifications(unFinishedCalls);

            TelecomHelper.getInstance().telecomDisconnectAllConnections();

        } catch (Exception ex) {
            Log.e(TAG, "Error cleaning up passed records.", ex);
        }
    }


    /**
     * Returns true only when the call is non-null, has a startedBy reference, that conference user
     * exists locally and its user id equals the SDK user's id; a null call or a missing startedBy
     * gives false without any lookup.
     */
    public static boolean didUserStartCall(
            SdkContext sdkContext,
            ConferenceCallModel conferenceCallModel) {
        ConferenceUserModel startedByUser = null;
        ConferenceUserAccess conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();
        if (conferenceCallModel != null && conferenceCallModel.getStartedBy() != null) {
            startedByUser = conferenceUserAccess.get(
                    sdkContext.getUserId(),
                    conferenceCallModel.getStartedBy().getId());
        }
        return conferenceCallModel != null
                && startedByUser != null
                && startedByUser.getUser().getId().equals(sdkContext.getUserId());
    }

    private void handleActionRejectCall(SdkContext sdkContext, Bundle extras) {

        // Bundle.getLong returns 0 for an absent key, so a missing call id comes through as 0.
        Long callId = extras.getLong(EXTRAS_CALL_ID);
        Long callerId = getLongFromExtras(extras, EXTRAS_CALLER_ID);

        ConferenceCallerAccess conferenceCallerAccess = EldeNorOrm.conferenceCallerModelAccess();
        ConferenceCallerModel conferenceCallerModel = null;

        // A caller id of 0 means none was supplied, so the stored lookup is skipped and a new
        // caller is created below.
        if (callerId != 0) {
            conferenceCallerModel = conferenceCallerAccess.get(sdkContext.getUserId(), callerId);
        }

        // Without a stored caller record, one is created for the self user on this client so the
        // rejection can still be recorded and synced.
        if (conferenceCallerModel == null) {
            conferenceCallerModel = createConferenceCaller(sdkContext, callId);
        }

        // The status is set before the sync so that the pushed record carries the rejection.
        conferenceCallerModel.setStatus("rejected");

        ConferenceCallerOperations.sync(sdkContext, conferenceCallerModel, true);

        // The call is ended through the service launcher, and then the matching telecom connection
        // is rejected using the same call id.
        SdkServiceLauncher.endCall(
                EldeNorOrm.context(), sdkContext, callId);

        TelecomHelper telecomHelper = TelecomHelper.getInstance();
        telecomHelper.telecomRejectCall(callId);
    }

    /**
     * Builds a caller that links the self conference user's local id, the call id and this
     * client's local id, tagged "conference_caller_updated". Both lookups are dereferenced
     * directly, so the self conference user and the client record must already exist locally.
     */
    private ConferenceCallerModel createConferenceCaller(SdkContext sdkContext, Long callId) {
        ConferenceCallerModel conferenceCallerModel;ConferenceUserModel conferenceUserSelf = EldeNorOrm
                .conferenceUserModelAccess()
                .getConferenceUserSelf(sdkContext.getUserId(), mSavedProvider, sdkContext.getSelfUserId());

        ClientModel mainClient = EldeNorOrm.clientModelAccess()
                .get(sdkContext.getUserId(), sdkContext.getClientId());

        conferenceCallerModel = ConferenceCallerOperations.createConferenceCaller(
                sdkContext, conferenceUserSelf.getLocalId(), callId, mainClient.getLocalId(), "conference_caller_updated");
        return conferenceCallerModel;
    }


    /**
     * Every unleft caller for the given client gets the shared leftAt time and status "left", is
     * saved locally and is then synced as one list; a null or empty result does nothing.
     */
    private void cleanUpUnFinishedCallersForClient(
            SdkContext sdkContext,
            Date leftAt,
            Long clientId,
            ConferenceCallerAccess conferenceCallerAccess) {
        List<ConferenceCallerModel> conferenceCallerModels =
                conferenceCallerAccess.getUnLeftCallersByClient(sdkContext, clientId);

        if (conferenceCallerModels != null && !conferenceCallerModels.isEmpty()) {
            for (ConferenceCallerModel conferenceCallerModel : conferenceCallerModels) {

                conferenceCallerModel.setLeftAt(leftAt);
                conferenceCallerModel.setStatus("left");
            }

            conferenceCallerAccess.save(sdkContext.getUserId(), conferenceCallerModels);

            ConferenceCallerOperations.sync(sdkContext, conferenceCallerModels, false);
        }
    }

    private void cleanUpUnfinishedCalls(
            SdkContext sdkContext,
            Date leftAt,
            List<ConferenceCallerModel> unFinishedCallerModels,
            List<ConferenceCallModel> unFinishedCalls) {
        List<ConferenceCallModel> updateCalls = new ArrayList<>();
        List<ConferenceCallModel> deleteCalls = new ArrayList<>();

        // Calls still joined from another client stay open; calls never synced to the server are deleted locally.
        for (ConferenceCallModel unFinishedCall : unFinishedCalls) {
            if (unFinishedCall.getId() != null) {
                // Despite its name, this stays true only when no other client's unleft caller
                // points at the call, and only in that case is the call finished. Example: call A
                // still has a tablet caller, so the flag turns false and A stays open; call B has
                // no such caller, so it is finished.
                boolean hasActiveConferenceCallers = true;
                for (ConferenceCallerModel activeCaller : unFinishedCallerModels) {

                    if (BaseEntityAccess.sameByRef(unFinishedCall, activeCaller.getCall())) {
                        hasActiveConferenceCallers = false;
                        break;
                    }
                }

                if (hasActiveConferenceCallers) {
                    // A fresh model holding only the id, ref, finish time and "finished" status is
                    // queued, not the stored call itself.
                    ConferenceCallModel callModel = new ConferenceCallModel();
                    callModel.setId(unFinishedCall.getId());
                    callModel.setRef(unFinishedCall.getRef());
                    callModel.setFinishedAt(leftAt);
                    callModel.setStatus("finished");
                    updateCalls.add(callModel);
                }
            } else {
                deleteCalls.add(unFinishedCall);
            }
        }

        // Both calls run even when their lists are empty.
        ConferenceCallOperations.sync(sdkContext, updateCalls, true);
        ConferenceCallOperations.deleteCalls(sdkContext, deleteCalls);
    }


    private void handleActionStartCall(SdkContext sdkContext, Bundle extras) {
        // The conference user id extra is passed on as the event's connection id.
        String connectionId = getStringFromExtras(extras, EXTRAS_CONFERENCE_USER_ID);
        Long callId = getLongFromExtras(extras, EXTRAS_CALL_ID);
        Long callerId = getLongFromExtras(extras, EXTRAS_CALLER_ID);

        Long conversationId = getLongFromExtras(extras, EXTRAS_CONVERSATION_ID);
        // The conversation lookup result is dereferenced directly, so the conversation must exist
        // locally to supply the subject used as the title.
        String title = EldeNorOrm.conversationModelAccess().get(sdkContext.getUserId(), conversationId, false, false).getSubject();

        SdkContext.getEventBus().post(new StartConferenceCallEvent(
                sdkContext.getUserId(),
                conversationId,
                title,
                connectionId,
                callId,
                callerId));
    }


    private void handleActionEndCall(SdkContext sdkContext, Bundle extras) {
        Long callId = getLongFromExtras(extras, EXTRAS_CALL_ID);
        // The switch event carries a null second argument together with the call id, and the end
        // event follows for the same id.
        SdkContext.getEventBus().post(new SwitchCallEvent(sdkContext.getClientId(), null, callId));
        SdkContext.getEventBus().post(new EndIncomingCallEvent(callId));
    }

    private void handleActionConferenceUserSynced(SdkContext sdkContext) {
        // Incoming active calls are handled before the user's own created call is synced.
        checkForIncomingCalls(sdkContext);
        syncUserCreatedConferenceCalls(sdkContext);
    }

    private void checkForIncomingCalls(SdkContext sdkContext) {
        List<ConferenceCallModel> conferenceCallModels = EldeNorOrm
                .conferenceCallModelAccess()
                .getActiveConferenceCalls(sdkContext);

        for (ConferenceCallModel conferenceCallModel : conferenceCallModels) {
            // Each active call goes through the same started-call handling that the sync handler
            // uses.
            ConferenceCallSyncHandler.handleStartedCall(sdkContext.getUserId(), conferenceCallModel);
        }
    }

    /**
     * Syncs this client's caller record that is in the created state for the given call; if no
     * such record exists, nothing is sent.
     */
    private void handleActionConferenceCallerSync(SdkContext sdkContext, Bundle extras) {
        Long callId = getLongFromExtras(extras, EXTRAS_CALL_ID);
        Long clientId = EldeNorOrm.clientModelAccess().serverToLocal(
                sdkContext.getUserId(), sdkContext.getClientId());
        ConferenceUserAccess conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();
        ConferenceCallerAccess conferenceCallerAccess = EldeNorOrm.conferenceCallerModelAccess();
        ConferenceUserModel conferenceUserModel = conferenceUserAccess.getConferenceUserSelf(
                sdkContext.getUserId(), mSavedProvider, sdkContext.getSelfUserId());

        // The lookup keys on the user, this client's local id, the self conference user's local id
        // and the call id.
        ConferenceCallerModel conferenceCallerModel =
                conferenceCallerAccess.getConferenceCallerStatusCreated(
                        sdkContext.getUserId(), clientId, conferenceUserModel.getLocalId(), callId);

        if (conferenceCallerModel != null) {
            ConferenceCallerOperations.sync(sdkContext, conferenceCallerModel, false);
        }
    }

    /**
     * Returns null only when extras is null; with a non-null Bundle an absent key gives 0, for
     * example an empty Bundle and EXTRAS_CALL_ID give 0.
     */
    private Long getLongFromExtras(Bundle extras, String extraKey) {
        Long id = null;

        if (extras != null) {
            id = extras.getLong(extraKey);
        }

        return id;
    }

    /**
     * Returns null both when extras is null and when the key is absent.
     */
    private String getStringFromExtras(Bundle extras, String extraKey) {
        String val = null;

        if (extras != null) {
            val = extras.getString(extraKey);
        }

        return val;
    }

    /**
     * Clears notifications by local id for every call passed in, which from
     * handleActionEndAllCalls includes calls kept open for other clients and calls deleted
     * locally.
     */
    private void cleanUpAllCallNotifications(List<ConferenceCallModel> conferenceCallModels) {
        for (ConferenceCallModel conferenceCallModel : conferenceCallModels) {
            NotifyWorker.cleanupCallNotifications(conferenceCallModel.getLocalId());
        }

    }


}
