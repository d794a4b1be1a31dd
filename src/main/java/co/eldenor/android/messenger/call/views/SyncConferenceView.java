/*
 * Base conference view that drives call state from sync events and registers itself as the
 * SyncModule listener when constructed. onChange receives the current conference call ids and
 * either loads items for them or ends the conference and disposes the view. onSync parses an XML
 * change set, applies it to the in-memory call packages, starts a background save, then activates
 * newly joined calls and tears down ended ones, in that order. The mLoadingData flag, set through
 * setLoadingData, lets one empty change through without ending the conference.
 */
package co.eldenor.android.messenger.call.views;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.call.EldeNorConferenceHelper;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.ConferenceNotificationHelper;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.call.tasks.LoadConferenceRelatedItemsTask;
import co.eldenor.android.messenger.call.tasks.SaveAndSyncCallData;
import co.eldenor.android.messenger.event.CallJoinedEvent;
import co.eldenor.android.sdk.calls.sync.SyncListener;
import co.eldenor.android.sdk.calls.sync.SyncModule;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.HoldCallsEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.ShowCallProgressEvent;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.notification.MissedCallNotification;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;
import co.eldenor.client.api.ApiConferenceCall;
import co.eldenor.client.api.ApiConferenceCaller;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstraction layer for implementing a conference view that can handle sync calls.
 */
public abstract class SyncConferenceView extends ConferenceView implements SyncListener {
    public static final String TAG = SyncConferenceView.class.getSimpleName();
    /**
     * After any onChange this is false, so it suppresses at most one onChange that arrives without
     * call ids.
     */
    private boolean mLoadingData;

    public SyncConferenceView() {
        SyncModule.setListener(this);
    }

    /**
     * A call to the client sync endpoint has occurred.
     */
    @Override
    public void onChange(final Map<String, Object> params) {
        final String clientId = (String) params.get("clientId");
        final String callId = (String) params.get("callId");
        @SuppressWarnings("unchecked")
        final List<String> conferenceCallIds = (List<String>) params.get("callIds");

        Log.d(TAG, "on change called, call id: " + callId);

        // Missing ids while not loading end the conference and dispose the view. Present ids clear
        // the flag and load the related items. Missing ids while loading only clear the flag, so
        // the next empty change does end the conference.
        if (conferenceCallIds == null && !mLoadingData) {
            onConferenceEnded(null);
            disposeView();
        } else if (conferenceCallIds != null) {
            mLoadingData = false;
            new LoadConferenceRelatedItemsTask(conferenceCallIds).execute();
        } else {
            /* at this point, loading data had started and there are no current conference calls. */
            mLoadingData = false;
        }
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {
        // An empty map returns null for every key, so callIds is null and the conference ends
        // unless loading is flagged.
        onChange(Collections.<String, Object>emptyMap());
    }

    /**
     * A sync message has arrived.
     */
    @Override
    public void onSync(final String syncChangeSetXml) {
        // Every exception is caught and logged here, so a malformed message is not rethrown to the
        // sync module.
        try {
            if (!StringUtils.isBlank(syncChangeSetXml)) {
                ApiSyncChangeSet changeSet = EldeNorConferenceHelper.toChangeChangeSet(syncChangeSetXml);

                if (changeSet == null) {
                    return;
                }

                // Packages are updated first so that userJoinedCall and onCallEnded see the
                // statuses from this change set.
                saveAndSync(changeSet);
                userJoinedCall();
                onCallEnded();
            }
        } catch (final Exception e) {
            Log.e(TAG, "Failed to handle onSync data", e);
        }
    }

    private void saveAndSync(final ApiSyncChangeSet changeSet) {
        updateCallPackage(changeSet);
        // The save runs on the shared thread pool, so it proceeds while onSync continues with the
        // in-memory updates.
        new SaveAndSyncCallData(changeSet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateCallPackage(ApiSyncChangeSet changeSet) {
        List<ApiConferenceCall> conferenceCallList = changeSet.getConferenceCalls();

        if (conferenceCallList != null) {
            for (ApiConferenceCall conferenceCall : conferenceCallList) {
                CallPackage callPackage = getCallPackage(conferenceCall.getId());
                if (callPackage != null) {
                    // Each matching package receives the whole list of calls, not only the entry
                    // that matched it.
                    callPackage.updateCall(changeSet.getConferenceCalls());
                }
            }
        }

        List<ApiConferenceCaller> conferenceCallers = changeSet.getConferenceCallers();

        if (conferenceCallers != null) {
            for (ApiConferenceCaller conferenceCaller : conferenceCallers) {
                CallPackage callPackage = getCallPackageByCaller(conferenceCaller.getId());
                if (callPackage != null) {
                    callPackage.updateCaller(changeSet.getConferenceCallers());
                }

                // A joined status hides the call progress indicator even when no package matched
                // the caller.
                if ("joined".equals(conferenceCaller.getStatus())) {
                    SdkEventBus.getInstance().post(new ShowCallProgressEvent(false));
                }
            }
        }
    }

    private void userJoinedCall() {
        List<CallPackage> packages = getNewCallerJoinedPackages();

        // Nothing happens unless there is an active call and at least one newly joined package;
        // the telecom connection is then marked active using the first package's local id.
        if (inActiveCall() && !packages.isEmpty()) {
            Log.d(TAG, "User Joined Conference");
            Long callId;
            for (CallPackage callPackage : packages) {
                callId = callPackage.getConferenceCall().getLocalId();
                callPackage.markPackageJoined(true);
                cancelNotifications(callId);
            }

            SdkContext.getEventBus().post(new CallJoinedEvent());
            ConferenceCallWorker.setIsCallActive(true);
            //handle notifications
            ConferenceNotificationHelper.showInCallNotification(packages);
            TelecomHelper.getInstance().telecomSetCallActive(packages.get(0).getConferenceCall().getLocalId());
        }
    }

    private void onCallEnded() {
        boolean resumeHeld = false;
        List<Long> removeCallList = new ArrayList<>();

        // Ended ids are collected and removed after the loop instead of inside it, keeping the map
        // unchanged while its values are iterated.
        for (CallPackage callPackage : getCallPackageMap().values()) {
            if (callPackage.isCallEnded() || callPackage.isCallerDone()) {
                Long id = onConferenceEnded(callPackage.getConferenceCall().getId());
                if (id != null) {
                    removeCallList.add(id);

                    // Held calls are resumed only if an ended call was the foreground one, meaning
                    // it was not on hold.
                    if (!callPackage.isOnHold()) {
                        resumeHeld = true;
                    }
                }
            }
            // Runs for every package whose caller is done, even when onConferenceEnded returned
            // null.
            if (callPackage.isCallerDone()) {
                callerFinished(callPackage.getConferenceCall().getLocalId());
            }
        }

        for (Long callLocalId : removeCallList) {
            removeCallPackage(callLocalId);
            callerFinished(callLocalId);
            TelecomHelper.getInstance().telecomDisconnectConnection(callLocalId);
            InCallNotification.cancelNotification(callLocalId);
        }

        // With no active call left, the worker's active flag is cleared; otherwise held calls
        // resume only if a foreground call ended.
        if (!inActiveCall()) {
            ConferenceCallWorker.setIsCallActive(false);
        } else if (resumeHeld) {
            SdkEventBus.getInstance().post(new HoldCallsEvent(false));
        }
    }

    /**
     * Clears the incoming and missed call notifications and stops the ringtone for this call id.
     */
    private void cancelNotifications(Long callId) {
        IncomingCallNotification.cancelNotification(callId);
        MissedCallNotification.cancelNotification(callId);
        RingtonePlayer.stopRingtone(callId);
    }

    public void setLoadingData(boolean value) {
        mLoadingData = value;
    }
}
