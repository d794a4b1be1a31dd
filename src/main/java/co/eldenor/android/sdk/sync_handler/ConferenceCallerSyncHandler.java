/*
 * Processes a batch of synced conference callers, each looked up again from storage. A caller from
 * another client that turns out to be the current user's own, and that has joined, accepted or
 * rejected, stops local ringing: it cancels the incoming-call work and notifications and posts an
 * end event while the call is still started. An active caller not yet stamped as synced is acted
 * on once. If it comes from this client with a created or accepted status, its event type chooses
 * start, join or accept. The caller is then stamped "conference_caller_synced" and saved so later
 * syncs skip it. The call list from the same sync supplies fresh call statuses, and the stored
 * call is used when the list has none.
 */
package co.eldenor.android.sdk.sync_handler;

import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.event.CallAcceptedEvent;
import co.eldenor.android.sdk.event.EndIncomingCallEvent;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.notification.MissedCallNotification;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.client.api.ApiConferenceCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceCallerSyncHandler {

    private static final String TAG = "ConferenceCallerSyncHandler";

    /**
     * Handles the creation of the caller and synchronizes the user states with the other platform
     * clients
     */
    public static void handleCallerSync(String userId, List<ConferenceCallerModel> callers,
                                        List<ApiConferenceCall> conferenceCalls) {
        // Each caller is handled on its own; a missing context or a missing stored caller skips
        // only that caller.
        for (ConferenceCallerModel updatedCaller : callers) {
            SdkContext sdkContext = SdkContext.getInstance(userId);
            if (sdkContext == null) {
                continue;
            }

            ConferenceCallerModel$$OrmAccessor callerAccess = EldeNorOrm.conferenceCallerModelAccess();
            ConferenceCallerModel callerModel = callerAccess.get(userId, updatedCaller.getId());
            if (callerModel == null) {
                continue;
            }

            // The different-device path runs before the synced check and does not depend on it, so
            // it can run again on later syncs of the same caller.
            if (!isCurrentClient(callerModel, sdkContext)) {
                handleCallerJoinedOnDifferentDevice(sdkContext, callerModel, setUpConferenceCallsMap(conferenceCalls));
            }

            // The synced stamp is written into the caller event type and overwrites the start,
            // join or accept marker. For that reason handleCallerCreated, which reads the marker,
            // must run before markCallerAsSynced.
            if (isCallerActive(callerModel) && !"conference_caller_synced".equals(callerModel.getCallerEventType())) {
                if (isCurrentClient(callerModel, sdkContext) && ("created".equals(callerModel.getStatus())
                            || "accepted".equals(callerModel.getStatus()))) {
                    handleCallerCreated(userId, callerModel);
                }
                // Mark the caller as synced
                markCallerAsSynced(userId, callerModel, callerAccess);
            }
        }
    }

    /**
     * A null list gives an empty map, so every lookup misses and the stored call is used instead.
     * Duplicate server ids keep the last entry.
     */
    private static Map<String, ApiConferenceCall> setUpConferenceCallsMap(List<ApiConferenceCall> conferenceCalls) {
        if (conferenceCalls == null) {
            return Collections.emptyMap();
        }

        Map<String, ApiConferenceCall> conferenceCallMap = new HashMap<>();
        for (ApiConferenceCall conferenceCall : conferenceCalls) {
            conferenceCallMap.put(conferenceCall.getId(), conferenceCall);
        }

        return conferenceCallMap;
    }

    private static void markCallerAsSynced(String userId, ConferenceCallerModel callerModel, ConferenceCallerAccess callerAccess) {
        callerModel.setCallerEventType("conference_caller_synced");
        callerAccess.save(userId, callerModel);
    }

    /**
     * Method to notify current user if they answered call on a different client instance
     * @param callerModel -> Updated caller model
     */
    private static void handleCallerJoinedOnDifferentDevice(SdkContext sdkContext,
                                                            ConferenceCallerModel callerModel, Map<String, ApiConferenceCall> callMap) {
        // Any of these statuses of the user's own caller from another client means the user has
        // dealt with the call elsewhere, so local ringing stops.
        if (("joined".equals(callerModel.getStatus())
                || "accepted".equals(callerModel.getStatus())
                || "rejected".equals(callerModel.getStatus()))
                    && callerModel.getCall() != null && callerModel.getUser() != null
                    && isCallerForCurrentUser(sdkContext, callerModel)) {
            // The local call id keys the cancel work extras, the end event and both notification
            // cancellations.
            Long callId = EldeNorOrm.conferenceCallModelAccess().localId(sdkContext.getUserId(),
                    callerModel.getCall());
            sendEndCallEvent(sdkContext, callerModel, callMap, callId);

            // Cancel the incoming and missed call notifications
            IncomingCallNotification.cancelNotification(callId);
            MissedCallNotification.cancelNotification(callId);
        }
    }

    private static void sendEndCallEvent(SdkContext sdkContext, ConferenceCallerModel callerModel,
                                         Map<String, ApiConferenceCall> callMap, Long callId) {
        boolean sendEndCallEvent = false;

        String callServerId = callerModel.getCall().getId();
        // The status from this sync takes precedence. A missing entry or a null status falls back
        // to the stored call, which can itself be null.
        ApiConferenceCall conferenceCall = callMap.get(callServerId);
        if (conferenceCall == null || conferenceCall.getStatus() == null) {
            // Fall back to the stored call
            ConferenceCallModel call = EldeNorOrm.conferenceCallModelAccess().get(sdkContext.getUserId(),
                    callServerId, false, false);
            // The stored model is assignable to ApiConferenceCall, so the started check below
            // reads either source the same way.
            conferenceCall = call;
        }

        // The cancel work and end event go out only while the call is still started (the caller is
        // this user: handleCallerJoinedOnDifferentDevice checked it).
        if (conferenceCall != null && "started".equals(conferenceCall.getStatus())) {
            Log.d(TAG, "User joined on different device, status = " + callerModel.getStatus());
            Bundle extras = new Bundle();
            extras.putLong("EXTRAS_CALL_ID", callId);
            SdkServiceLauncher.doNotifyCancelIncomingCallWork(sdkContext.getUserId(), extras);
            // End the incoming call on the UI if the caller joined, accepted or rejected
            if ("joined".equals(callerModel.getStatus())
                    || "accepted".equals(callerModel.getStatus())
                    || "rejected".equals(callerModel.getStatus())) {
                sendEndCallEvent = true;
            }
        }

        if (sendEndCallEvent) {
            SdkContext.getEventBus().post(new EndIncomingCallEvent(callId));
        }
    }

    /**
     * A caller with no client counts as coming from a different client.
     */
    private static boolean isCurrentClient(ConferenceCallerModel callerModel, SdkContext sdkContext) {
        return callerModel.getClient() != null && sdkContext.getClientId().equals(callerModel.getClient().getId());
    }

    /**
     * Resolves the caller's conference user to its user and then to a local user id, and compares
     * that with the self user id. Any missing link in the chain gives false.
     */
    private static boolean isCallerForCurrentUser(SdkContext sdkContext, ConferenceCallerModel callerModel) {
        BaseApiEntityAccess conferenceUserModelAccess = EldeNorOrm.conferenceUserModelAccess();
        ConferenceUserModel conferenceUser = (ConferenceUserModel) conferenceUserModelAccess
                .get(sdkContext.getUserId(), callerModel.getUser().getId(), false, false);
        boolean isSame = false;

        if (conferenceUser != null && conferenceUser.getUser() != null) {
            Long userId = EldeNorOrm.userModelAccess().localId(sdkContext.getUserId(), conferenceUser.getUser());
            if (userId == null) {
                return isSame;
            }
            // getSelfUserId is a primitive long, so this compares by value.
            isSame = sdkContext.getSelfUserId() == userId;
        }
        return isSame;
    }

    /**
     * Compares the local ids of the caller's user and the given conference user's user, resolving
     * each through the stored user records.
     */
    private static boolean isSameUser(String userId, ConferenceCallerModel callerModel, ConferenceUserModel conferenceUserModel) {
        BaseApiEntityAccess conferenceUserModelAccess = EldeNorOrm.conferenceUserModelAccess();
        ConferenceUserModel userModel = (ConferenceUserModel) conferenceUserModelAccess.get(userId, callerModel.getUser().getId());
        String callerId = userModel.getUser().getId();
        BaseApiEntityAccess userModelAccess = EldeNorOrm.userModelAccess();
        UserModel callerUser = (UserModel) userModelAccess.get(userId, callerId);
        UserModel otherUser = (UserModel) userModelAccess.get(userId, conferenceUserModel.getUser().getId());
        return callerUser.getLocalId().equals(otherUser.getLocalId());

    }


    /**
     * Indicates whether the caller is relevant to the current device
     */
    private static boolean isCallerActive(ConferenceCallerModel callerModel) {
        // Requiring the call and user references matters because createBundleForCaller
        // dereferences both.
        return ("created".equals(callerModel.getStatus())
                || "joined".equals(callerModel.getStatus())
                || "accepted".equals(callerModel.getStatus()))
                    && callerModel.getCall() != null && callerModel.getUser() != null;
    }

    /**
     * Decides whether to start, join or accept a call as a new caller
     */
    private static void handleCallerCreated(String userId, ConferenceCallerModel updatedCaller) {
        Bundle extras = createBundleForCaller(userId, updatedCaller);

        if ("conference_caller_start_call".equals(updatedCaller.getCallerEventType())) {
            SdkServiceLauncher.startConferenceCallWork(EldeNorOrm.context(), userId, "START_CALL", extras);
        } else if ("conference_caller_join_call".equals(updatedCaller.getCallerEventType())) {
            SdkServiceLauncher.startConferenceCallWork(EldeNorOrm.context(), userId, "JOIN_CALL", extras);
        } else if ("conference_caller_accept_call".equals(updatedCaller.getCallerEventType())) {
            SdkContext.getEventBus().post(new CallAcceptedEvent(userId,
                    extras.getString("EXTRAS_CONFERENCE_USER_ID"),
                    extras.getLong("EXTRAS_CALL_ID"), updatedCaller.getLocalId()));
        }
    }

    /**
     * EXTRAS_CONFERENCE_USER_ID receives the server id of the caller's conference user, while the
     * call and caller ids are local ids. The launched work and CallAcceptedEvent read these keys.
     */
    private static Bundle createBundleForCaller(String userId, ConferenceCallerModel updatedCaller) {
        Bundle extras = new Bundle();

        BaseApiEntityAccess conversationAccess = EldeNorOrm.conversationModelAccess();
        BaseApiEntityAccess callAccess = EldeNorOrm.conferenceCallModelAccess();
        String participantId = updatedCaller.getUser().getId();
        String serverCallId = updatedCaller.getCall().getId();

        ConferenceCallModel call = (ConferenceCallModel) callAccess.get(userId, serverCallId);
        Long callId = call.getLocalId();
        Long conversationId = conversationAccess.localId(userId, call.getConversation());

        extras.putString("sdk_user_id", userId);
        extras.putLong("EXTRAS_CONVERSATION_ID", conversationId);
        extras.putString("EXTRAS_CONFERENCE_USER_ID", participantId);
        extras.putLong("EXTRAS_CALL_ID", callId);
        extras.putLong("EXTRAS_CALLER_ID", updatedCaller.getLocalId());
        return extras;
    }
}
