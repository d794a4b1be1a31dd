package co.eldenor.android.messenger.call.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.SystemUiHelper;
import co.eldenor.android.sdk.calls.EldeNorCallsView;
import co.eldenor.android.sdk.calls.LockScreenListener;
import co.eldenor.android.sdk.calls.LockScreenModule;
import co.eldenor.android.sdk.calls.sync.SyncModule;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.ShowCallProgressEvent;
import co.eldenor.android.sdk.helper.ActiveCallHelper;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;
import co.eldenor.client.api.ApiConferenceCaller;
import co.eldenor.client.api.ApiSyncChangeSet;

import com.facebook.react.bridge.UiThreadUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * All call service interactions from the react frontend
 */
public class EldeNorConferenceView extends SyncConferenceView implements LockScreenListener {

    private static final String TAG = "EldeNorConferenceView";

    private Context mContext;
    private EldeNorCallsView mEldeNorCallsView;
    private ConferenceViewManager mManager;

    public EldeNorConferenceView(Context context, ConferenceViewManager manager) {
        mContext = context;
        mManager = manager;
        initEldeNorCallsView();
        // Registers this view as the lock screen listener, so keep-screen-on follows lock state
        // changes.
        LockScreenModule.setListener(this);
    }

    /**
     * Creates the armor text calls view if it doesn't exist yet
     */
    private void initEldeNorCallsView() {
        if (mEldeNorCallsView == null) {
            mEldeNorCallsView = new EldeNorCallsView(mContext);
        }
    }

    public void putCallsOnHold(String callId, boolean hold) {
        // don't allow manually unholding while on a self managed call
        if (hold == false && EldeNorTelecomHelper.inSelfManagedCall()) {
            return;
        }

        SdkContext context = MainApplication.getActiveUserContext();
        if (context == null || mEldeNorCallsView == null)
            return;

        String clientId = context.getClientId();
        Map<Long, CallPackage> map = getCallPackageMap();

        // view cannot unhold multiple calls, so ignore request if any call is already active
        if (!hold) {
            for (CallPackage callPackage : map.values()) {

                if (!callPackage.isOnHold()) {
                    return;
                }
            }
        }

        for (CallPackage callPackage : map.values()) {

            // Skips the call named by callId and any call already in the requested hold state.
            if (callPackage.getConferenceCall().getId().equals(callId) || hold == callPackage.isOnHold()) {
                continue;
            }

            // only switch a single call
            switchTo(clientId, callPackage.getConferenceCall().getId(), hold);
            return;
        }
    }

    /**
     * Causes the view to switch to another call
     *
     * @param clientId - the client id of the caller having his call put on hold
     * @param hold     - whether or not to hold
     */
    public void switchTo(
            @Nullable final String startedBy,
            @NonNull final String clientId,
            @NonNull final String callId,
            final boolean hold) {

        // The progress bar is cleared before the UI thread work is queued.
        if (callId != null) {
            // clear our show progress bar now
            SdkEventBus.getInstance().post(new ShowCallProgressEvent(false));
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEldeNorCallsView != null) {
                    SdkContext context = MainApplication.getActiveUserContext();
                    if (context != null) {
                        // check if the caller is also starting a video call.
                        // if so, default conference mode to video as well
                        CallPackage callPackage = getCallPackage(callId);
                        boolean forceVideo = callPackage != null && callPackage.isVideoCall();

                        String mode = forceVideo ?
                                ClientModel.ConferenceMode.AUDIO_VIDEO.toString() :
                                ClientModel.ConferenceMode.AUDIO_ONLY.toString();

                        // If the call was started by another user, load the armor text calls view in video mode
                        if(startedBy != null && !startedBy.equals(context.getUserId())) {
                            mode = ClientModel.ConferenceMode.AUDIO_VIDEO.toString();
                        }

                        // Mode and base URL are set only with an active user context; switchTo
                        // still runs without one, using the previous settings.
                        mEldeNorCallsView.setMode(mode);
                        mEldeNorCallsView.setBaseUrl(context.getConnectionUrl());
                    }
                    Log.d("ReactNative","switchTo : "+callId);
                    mEldeNorCallsView.switchTo(clientId, callId, hold);
                }

            }
        });

    }

    /**
     * Causes the view to switch to another call
     *
     * @param clientId - the client id of the caller having his call put on hold
     * @param callId   - The CallId of the call that the view should switch to
     * @param hold     - whether or not to hold
     */
    public void switchTo(@Nullable final String clientId,
                         @NonNull final String callId,
                         final boolean hold) {

        if (callId != null) {
            // clear our show progress bar now
            SdkEventBus.getInstance().post(new ShowCallProgressEvent(false));
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEldeNorCallsView != null) {
                    // The package's hold flag is updated only after the view switches, and only if
                    // the package exists.
                    mEldeNorCallsView.switchTo(clientId, callId, hold);
                    CallPackage callPackage = getCallPackage(callId);
                    if (callPackage != null) {
                        callPackage.setHold(hold);
                    }
                }

            }
        });

    }

    /**
     * Ends the given call by syncing to mark the conference caller the user manually hung up
     *
     * @param callPackage - the given call package
     */
    public void endCall(CallPackage callPackage) {
        if (callPackage != null) {
            final ConferenceCallerModel conferenceCallerModel = callPackage.getConferenceCaller();

            ConferenceCallerModel newCallerModel = new ConferenceCallerModel();
            newCallerModel.setId(conferenceCallerModel.getId());
            newCallerModel.setRef(conferenceCallerModel.getRef());
            newCallerModel.setClient(conferenceCallerModel.getClient());
            newCallerModel.setLeftAt(new Date());
            newCallerModel.setStatus("left");

            ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
            ApiConferenceCaller syncConferenceCaller = (ApiConferenceCaller) EldeNorOrm.conferenceCallerModelAccess().toParent(newCallerModel);
            changeSet.setConferenceCallers(Collections.singletonList(syncConferenceCaller));

            SyncModule.sync(changeSet.toString());
        }
    }

    /**
     * @return - The CallsView
     */
    @Override
    public View getConferenceView() {
        return mEldeNorCallsView;
    }

    /**
     * Clears the calls view and the call package map
     */
    @Override
    public void disposeView() {
        // Disposal only happens when the context is a MainActivity; for any other context this
        // does nothing.
        Context context = mContext;
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "disposing conference view");
                    TelecomHelper.getInstance().telecomDisconnectAllConnections();
                    // Clearing the map also calls allCallerFinished, which empties the manager's
                    // started list.
                    clearCallPackageMap();
                    ConferenceCallWorker.setIsCallActive(false);
                    ActiveCallHelper.clearLists();
                    InCallNotification.cancelAllNotifications();

                    if (mEldeNorCallsView != null) {
                        mEldeNorCallsView.dispose();
                        mEldeNorCallsView = null;
                        // The activity UI is refreshed only when a calls view existed, so a second
                        // dispose does not refresh it again.
                        activity.getActivityCallHandler().updateUiForConferenceView();
                    }
                }
            });

        }
    }

    @Override
    public void onLockScreenChange(boolean locked) {
        Context context = mContext;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            SystemUiHelper.keepScreenOn(activity, locked);
        }
    }

    @Override
    public void callerFinished(Long callerId) {
        if (mManager != null) {
            mManager.removeCallFromStartedList(callerId);
        }
    }

    @Override
    public void allCallerFinished() {
        if (mManager != null) {
            mManager.removeAllFromStartedList();
        }
    }
}
