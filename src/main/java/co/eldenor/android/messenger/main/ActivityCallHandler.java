/*
 * Bridges SDK call events and the host activity's UI: it registers on the Otto event bus at
 * construction and reacts to incoming, accepted, started, joined, held, switched, failed and ended
 * calls by adding or popping CallFragment and IncomingCallFragment, showing the progress dialog,
 * and updating the call bar and action bar. Call state lives in ConferenceViewManager, and this
 * class consults it before starting a call so the same conference call id is not started twice.
 * Window insets set the parent container's top and bottom margins, and a global layout listener
 * holds back adding a CallFragment and re-applying insets until the soft keyboard has closed. The
 * host drives the ConferenceLifecycleActivity callbacks: create and resume handle answer intents
 * and replay deferred accepted calls, and destroy ends all calls and unregisters from the bus.
 */
package co.eldenor.android.messenger.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.activities.ConferenceLifecycleActivity;
import co.eldenor.android.messenger.call.dialog.CallProgressDialog;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.call.fragments.IncomingCallFragment;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.call.tasks.FinishAllConversationCalls;
import co.eldenor.android.messenger.call.tasks.LoadClientRelatedItemsTask;
import co.eldenor.android.messenger.call.views.EldeNorConferenceView;
import co.eldenor.android.messenger.call.views.CallBarView;
import co.eldenor.android.messenger.call.views.ConferenceView;
import co.eldenor.android.messenger.call.views.ConferenceViewManager;
import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.common.activity.BaseActivity;
import co.eldenor.android.messenger.common.fragment.FragmentCallbacks;
import co.eldenor.android.messenger.event.CallJoinedEvent;
import co.eldenor.android.messenger.event.RecentCallsEvent;
import co.eldenor.android.messenger.tasks.CheckForRecentIncomingCallsTask;
import co.eldenor.android.messenger.tasks.CreateConferenceUserTask;
import co.eldenor.android.messenger.utils.ConferencingUtil;
import co.eldenor.android.messenger.utils.SystemUiHelper;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.calls.ReactActivityLifecycleCallbacks;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.BaseConferenceCallEvent;
import co.eldenor.android.sdk.event.CallAcceptedEvent;
import co.eldenor.android.sdk.event.CallCreationFailedEvent;
import co.eldenor.android.sdk.event.CallEndedEvent;
import co.eldenor.android.sdk.event.ConnectionCreatedEvent;
import co.eldenor.android.sdk.event.ConnectionCreationFailedEvent;
import co.eldenor.android.sdk.event.HoldCallsEvent;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.event.RemoveCallProgressDialogEvent;
import co.eldenor.android.sdk.event.RemoveCallViewEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.ShowCallProgressEvent;
import co.eldenor.android.sdk.event.StartConferenceCallEvent;
import co.eldenor.android.sdk.event.SwitchCallEvent;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.EntityCleanUpLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActivityCallHandler encapsulates the call setup logic of activities.
 */
public class ActivityCallHandler implements ConferenceLifecycleActivity {

    /**
     * Log tag shared by every log call in this handler.
     */
    private static final String TAG = "ActivityCallHandler";

    /**
     * Created once in the constructor; it owns the conference view and per-call state, and the
     * handler asks it for hasCallStarted, inActiveCall, call models and call packages.
     */
    private ConferenceViewManager mConferenceViewManager;
    /**
     * Created lazily by showCallProgressView and reused, so the isAdded/isVisible check there can
     * stop a second show of the same dialog.
     */
    private CallProgressDialog mConnectingCallProgressDialog;
    /**
     * Call bar supplied by the host; the show, hide and background methods check it for null
     * before posting work to the UI thread.
     */
    private CallBarView mCallBar;
    /**
     * Set only by updateKeyboardShowingState from a visible-frame measurement and read by
     * mKeyboardListener to decide whether to keep waiting for the keyboard to close.
     */
    private boolean mKeyboardIsShowing;
    /**
     * One-shot flag set when a call joins on API 23+; while true, the next inset pass applies a
     * reported top inset of 0 as is instead of replacing it with the remembered height, and that
     * pass then clears it.
     */
    private boolean mUpdateView;
    /**
     * Set when a call joins while the keyboard is open; it forces a zero bottom margin and tells
     * mKeyboardListener to re-dispatch insets and detach once the keyboard has closed.
     */
    private boolean mUpdateViewOnHide;
    /**
     * Raw top inset from the previous inset pass, stored before any substitution, so the next pass
     * can tell whether a 0 follows a normal value.
     */
    private int mPrevTopHeight;
    /**
     * Last non-zero top inset seen, reused when the system later reports 0.
     */
    private int mTopInsetHeight;
    /**
     * CallFragment waiting to be added until the keyboard closes; mKeyboardListener adds it and
     * clears it.
     */
    private FragmentCallbacks mPendingFragmentToAdd;
    private AbstractLoggedInActivity mActivity;
    /**
     * Accepted-call event held back while MainApplication reports an unlock pending;
     * handleIntentOnResume and onHostResume replay it, and onCallEnded drops it if the matching
     * call ends first.
     */
    private CallAcceptedEvent mPendingAcceptedCallEvent;
    private LinearLayout mParentContainer;
    /**
     * Call type per conversation id, filled by addStartedCallType and read when a start or
     * connection-created event arrives; an id with no entry yields a null call type.
     */
    private Map<Long, Boolean> mStartedCallTypeMap = new HashMap<>();

    /**
     * Distinct request codes so the results of camera, microphone and phone-state permission
     * requests can be told apart.
     */
    public static final int CAMERA_ACCESS_PERMISSION_REQUEST_CODE = 40;
    public static final int MICROPHONE_ACCESS_PERMISSION_REQUEST_CODE = 50;
    public static final int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 30;

    /**
     * Registration happens first, so bus events can reach this handler as soon as it exists;
     * onHostDestroy is where it unregisters.
     */
    public ActivityCallHandler(AbstractLoggedInActivity activity, final LinearLayout parentContainer,
                                final CallBarView callBar) {
        mActivity = activity;

        // Enable otto
        SdkContext.getEventBus().register(this);

        mCallBar = callBar;

        mConferenceViewManager = new ConferenceViewManager();
        mParentContainer = parentContainer;

        // Each inset pass sets the container's margins directly and then consumes the insets, so
        // child views don't apply the same system-window padding again.
        mParentContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // With no insets, API 23+ returns the root window insets and leaves the margins
                // untouched; older versions return null.
                if (insets == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        insets = mParentContainer.getRootWindowInsets();
                        return insets;
                    } else {
                        return null;
                    }
                }

                // The cast requires the container's layout params to be MarginLayoutParams, since
                // only their margins are changed below.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                int topOffset = insets.getSystemWindowInsetTop();
                int bottomOffset = insets.getSystemWindowInsetBottom();

                /*
                Remember the last non-zero top inset so it can be reused
                when the top inset is reported as 0.
                 */
                if (mTopInsetHeight == 0 || topOffset != 0) {
                    mTopInsetHeight = topOffset;
                }

                // A reported top of 0 is kept only if the previous raw top equalled the remembered
                // inset and the keyboard is hidden, or if mUpdateView forces it; otherwise the
                // remembered height replaces it. Example: remembered 63, previous raw 63, keyboard
                // hidden gives a top margin of 0; with the keyboard showing it gives 63; with a
                // previous raw value of 0 it also gives 63.
                boolean topOffsetIsAbnormal = (topOffset == 0 && (mPrevTopHeight == mTopInsetHeight) && !SystemUiHelper.isKeyboardShowing(mActivity)) || mUpdateView;
                if (topOffset == 0 && !topOffsetIsAbnormal) {
                    topOffset = mTopInsetHeight;
                }

                // The bottom inset is kept only while the keyboard shows, the top fragment is not
                // a CallFragment and no hide-triggered update is pending, so the container shrinks
                // above the keyboard only outside the call screen.
                boolean keyboardIsShowing = SystemUiHelper.isKeyboardShowing(mActivity);
                Fragment topFragment = getTopFragment(mActivity);
                if (topFragment instanceof CallFragment || !keyboardIsShowing || mUpdateViewOnHide) {
                    bottomOffset = 0;
                }
                mlp.topMargin = topOffset;
                mlp.bottomMargin = bottomOffset;

                // Stores the raw value rather than the substituted topOffset, so the comparison in
                // the next pass sees what the system actually reported.
                mPrevTopHeight = insets.getSystemWindowInsetTop();
                mUpdateView = false;

                return insets.consumeSystemWindowInsets();
            }
        });
    }

    /**
     * A show request passes a null conversation id to the dialog; a hide request goes through the
     * bus event rather than the dialog field.
     */
    @Subscribe
    public void onShowCallProgress(ShowCallProgressEvent event) {
        if (event.show()) {
            showCallProgressView(null);
        } else {
            hideCallProgressDialogView();
        }
    }

    /**
     * Acts only when the current conference view is an EldeNorConferenceView. A null call id holds
     * or resumes all calls at once; otherwise the call model is looked up by id and the view
     * switches to it under the active user's client id.
     */
    @Subscribe
    public void onHoldEvent(HoldCallsEvent holdCallsEvent) {
        Log.d(TAG,"Received otto - hold event");
        ConferenceView conferenceView = getConferenceView();
        if (conferenceView instanceof EldeNorConferenceView) {
            EldeNorConferenceView eldeNorConferenceView = (EldeNorConferenceView) conferenceView;
            if (holdCallsEvent.getCallId() == null) {
                eldeNorConferenceView.putCallsOnHold(null, holdCallsEvent.hold());
            } else {
                SdkContext context = MainApplication.getActiveUserContext();
                if (context != null) {
                    String clientId = context.getClientId();
                    ApiEntity callModel = getConferenceViewManager().getCallModel(holdCallsEvent.getCallId());
                    if (callModel != null) {
                        String callId = callModel.getId();
                        // When resuming (hold false), every call is first put on hold through a
                        // null call id, and then the view switches to the target call with the
                        // event's flag.
                        if (!holdCallsEvent.hold()) {
                            eldeNorConferenceView.putCallsOnHold(null, true);
                        }
                        eldeNorConferenceView.switchTo(clientId, callId, holdCallsEvent.hold());
                    } else {
                        Log.d(TAG, "Failed to put call on hold = " + holdCallsEvent.hold());
                    }
                }
            }
        }
    }

    /**
     * Two cases are handled: a client id with neither an ended nor a current call id switches the
     * view to that client with a loading state, and an ended call id ends that call's package if
     * the manager still has it. Other combinations, or no active user context, do nothing.
     */
    @Subscribe
    public void onCallSwitched(SwitchCallEvent switchCallEvent) {
        Log.d(TAG,"Received otto - call switched");
        ConferenceView conferenceView = getConferenceView();
        SdkContext context = MainApplication.getActiveUserContext();
        if (conferenceView instanceof EldeNorConferenceView && context != null) {
            EldeNorConferenceView eldeNorConferenceView = (EldeNorConferenceView) conferenceView;
            if (switchCallEvent.getClientId() != null &&
                    switchCallEvent.getEndedCallId() == null &&
                    switchCallEvent.getCallId() == null) {
                eldeNorConferenceView.setLoadingData(true);
                eldeNorConferenceView.switchTo(switchCallEvent.getClientId(), null, false);
            } else if (switchCallEvent.getEndedCallId() != null) {
                CallPackage callPackage = mConferenceViewManager.getCallPackage(switchCallEvent.getEndedCallId());
                if (callPackage != null) {
                    eldeNorConferenceView.endCall(callPackage);
                }
            }
        }
    }

    /**
     * While an unlock is pending, the event is stored and nothing else happens. Once processed,
     * the CallFragment is added and the call is started with call type TRUE, but only if this
     * conference call id has not started yet; this matters when the stored event is replayed after
     * a resume.
     */
    @Subscribe
    public void onCallAccepted(CallAcceptedEvent callAcceptedEvent) {
        if (MainApplication.isUnlockPending()) {
            mPendingAcceptedCallEvent = callAcceptedEvent;
            return;
        }

        mPendingAcceptedCallEvent = null;
        Log.d(TAG,"Received otto - call accepted");

        if (!mConferenceViewManager.hasCallStarted(callAcceptedEvent.getConferenceCallId())) {
            addCallFragment();
            startCall(callAcceptedEvent, Boolean.TRUE);
        }
    }

    /**
     * An empty list dismisses an IncomingCallFragment on top of the stack and cancels all
     * incoming-call notifications; a failed pop is logged, and the notifications are still
     * cancelled.
     */
    @Subscribe
    public void onRecentCallsList(RecentCallsEvent recentCallsEvent) {
        if (recentCallsEvent.getRecentActiveCalls().isEmpty()) {
            if (getTopFragment(mActivity) instanceof IncomingCallFragment) {
                try {
                    mActivity.popTopFragment();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to pop top fragment", e);
                }
                IncomingCallNotification.cancelAllNotifications();
            }
        } else {
            showIncomingCallFragment(recentCallsEvent);
        }
    }

    /**
     * Returns early when ApiHelper.useConnectionService() is true; otherwise it pushes a new
     * IncomingCallFragment for the event under the back-stack name "Incoming Call".
     */
    @Subscribe
    public void onIncomingCall(IncomingCallEvent incomingCallEvent) {
        Log.d(TAG,"Received otto - incoming call");
        if (mConferenceViewManager == null || ApiHelper.useConnectionService()) {
            return;
        }

        IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
        incomingCallFragment.setIncomingCall(incomingCallEvent);
        mActivity.addFragment(incomingCallFragment, "Incoming Call");
    }

    /**
     * When no call is left, it starts the avatar transfer and detaches the keyboard listener
     * before the UI reset. The deferred accepted event is dropped if it is for the call that
     * ended. Example: pending id 42 and ended id 42 clear it, so a later resume won't restart call
     * 42; ended id 43 keeps it.
     */
    @Subscribe
    public void onCallEnded(CallEndedEvent callEndedEvent) {
        Log.d(TAG,"Received otto - call ended");
        // No calls left in progress
        if (!inActiveCall()) {
            SdkContext context = MainApplication.getActiveUserContext();
            if (context != null) {
                SdkServiceLauncher.startAvatarTransferIntent(mActivity, context.getUserId());
            }

            removeGlobalLayoutListener();
        }

        callEndedUpdateUi();

        if (mPendingAcceptedCallEvent != null && callEndedEvent != null && callEndedEvent.getCallId() != null) {
            if ((mPendingAcceptedCallEvent.getConferenceCallId().longValue() == callEndedEvent.getCallId())) {
                mPendingAcceptedCallEvent = null;
            }
        }
    }

    /**
     * Updates the call bar, restores the normal background and action bar if the call screen is
     * not on top, and hides the progress dialog. On API 23+ it then re-applies insets with
     * mUpdateView set, either at once or, if the keyboard is open, after mKeyboardListener sees it
     * close.
     */
    @Subscribe
    public void onCallJoined(CallJoinedEvent callJoinedEvent) {
        Log.d(TAG,"Received otto - call joined");
        mCallBar.onCallJoined(mActivity);
        Fragment fragment = getTopFragment(mActivity);
        if (!(fragment instanceof CallFragment)) {
            if (mConferenceViewManager != null && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).activityBackGroundColorDark(false);
            }

            updateUiForConferenceView();
        }

        hideCallProgressDialogView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mUpdateView = true;
            boolean isKeyBoardShowing = SystemUiHelper.isKeyboardShowing(mActivity);
            if (isKeyBoardShowing) {
                mUpdateViewOnHide = true;
                attachGlobalLayoutListener();
            } else {
                // Re-applies the current root insets right away so the inset listener runs with
                // mUpdateView true.
                mParentContainer.dispatchApplyWindowInsets(mParentContainer.getRootWindowInsets());
            }
        }
    }

    /**
     * Events with a null or zero call id are ignored. On API O the call goes to
     * EldeNorTelecomHelper instead of a fragment; earlier versions add the CallFragment and start
     * the call with the type recorded for the conversation. The progress dialog is hidden in every
     * case.
     */
    @Subscribe
    public void onStartCall(StartConferenceCallEvent startConferenceCallEvent) {
        if (isValidCallId(startConferenceCallEvent)) {
            if (ApiHelper.isAPIO()) {
                // On API-O, hand the outgoing call to the telecom helper
                EldeNorTelecomHelper.addOutgoingCall(MainApplication.getAppContext(), startConferenceCallEvent);
            } else {
                Boolean callType = mStartedCallTypeMap.get(startConferenceCallEvent.getConversationId());
                addCallFragment();
                startCall(startConferenceCallEvent, callType);
            }
        }

        hideCallProgressDialogView();
    }

    /**
     * Same start path as the pre-O branch of onStartCall, but the dialog is hidden first and an
     * invalid call id shows an error toast instead of doing nothing.
     */
    @Subscribe
    public void onConnectionCreatedEvent(ConnectionCreatedEvent connectionCreatedEvent) {
        hideCallProgressDialogView();
        if (isValidCallId(connectionCreatedEvent)) {
            Boolean callType = mStartedCallTypeMap.get(connectionCreatedEvent.getConversationId());
            addCallFragment();
            startCall(connectionCreatedEvent, callType);
        } else {
            ToastUtils.showShortToast(mActivity, "Error, try calling again.");
        }
    }

    /**
     * For a valid call id it shows a toast and finishes all calls of the conversation on the
     * thread-pool executor; an invalid id only hides the dialog.
     */
    @Subscribe
    public void onConnectionCreationFailedEvent(ConnectionCreationFailedEvent conferenceCreationFailedEvent) {
        hideCallProgressDialogView();
        if (isValidCallId(conferenceCreationFailedEvent)) {
            ToastUtils.showShortToast(MainApplication.getAppContext(),"Conference creation failed.");
            new FinishAllConversationCalls(conferenceCreationFailedEvent.getConversationId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Without a message only the dialog is hidden. With a message it is shown and logged, and the
     * conference view is disposed only when no other call is still active.
     */
    @Subscribe
    public void onConferenceCreationFailed(CallCreationFailedEvent conferenceCreationFailedEvent) {
        Log.d(TAG,"Received otto - Conference Creation Failed");
        hideCallProgressDialogView();
        if (conferenceCreationFailedEvent.getMessage() != null) {
            ToastUtils.showShortToast(mActivity, conferenceCreationFailedEvent.getMessage());
            Log.e(TAG,conferenceCreationFailedEvent.getMessage());

            // Dispose of the view only if there is no active call
            if (mConferenceViewManager.getConferenceView() != null && !inActiveCall()) {
                mConferenceViewManager.getConferenceView().disposeView();
            }
        }
    }

    /**
     * Exposes the shared manager so other components see the same call state as this handler.
     */
    public ConferenceViewManager getConferenceViewManager() {
        return mConferenceViewManager;
    }

    /**
     * Returns true if this activity is in an active call
     *
     * @return True if this activity is in an active call
     */
    public boolean inActiveCall() {
        return mConferenceViewManager.inActiveCall();
    }

    /**
     * Delegates to the manager; changeCallBarBackground uses this to pick the yellow background.
     */
    public boolean isCallerInAcceptedOrCreatedState() {
        return mConferenceViewManager.isCallerInAcceptedOrCreatedState();
    }

    /**
     * startNewCall returns false when some call is active or this id has already started, and it
     * also rearranges the fragments in that case. Example: call 10 is active and event 11 arrives,
     * so startNewCall is false, hasCallStarted(11) is false and call 11 starts; a repeated event
     * for 10 starts nothing.
     */
    public void startCall(BaseConferenceCallEvent event, Boolean callType) {
        if (!startNewCall(event.getConferenceCallId())) {
            // Only start the call if it hasn't been started yet
            if (!mConferenceViewManager.hasCallStarted(event.getConferenceCallId())) {
                mConferenceViewManager.startCall(event.getConferenceUserId(), event.getConferenceCallId(),
                        event.getConferenceCallerId(), callType);
            }

            return;
        }

        mConferenceViewManager.startCall(event.getConferenceUserId(), event.getConferenceCallId(),
                event.getConferenceCallerId(), callType);
    }

    /**
     * Does nothing if a CallFragment is already on top. The conference view is created before the
     * fragment is added because adding can be held back until the keyboard closes.
     */
    public void addCallFragment() {
        if (!(getTopFragment(mActivity) instanceof CallFragment)) {
            CallFragment callFragment = new CallFragment();
            // Pop incoming call fragment if one exists
            IncomingCallFragment.popIncomingCallFragment(mActivity);
            // Create the conference view
            mConferenceViewManager.createConferenceView(mActivity);
            addConferenceCallFragment(callFragment);
        }
    }

    /**
     * Besides adding the call screen, starts LoadClientRelatedItemsTask when the caller says the
     * call ended and the manager reports no active call.
     */
    public void addCallFragment(boolean isCallEnded) {
        addCallFragment();
        if (isCallEnded && !mConferenceViewManager.inActiveCall()) {
            new LoadClientRelatedItemsTask().execute();
        }
    }

    /**
     * Rejects a null event, a null id and 0; any other value, including a negative one, counts as
     * valid.
     */
    private boolean isValidCallId(BaseConferenceCallEvent event) {
        return event != null && event.getConferenceCallId() != null && event.getConferenceCallId() != 0L;
    }

    /**
     * A later call for the same conversation id overwrites the earlier type.
     */
    public void addStartedCallType(Long getConversationId, Boolean callType) {
        mStartedCallTypeMap.put(getConversationId, callType);
    }

    /**
     * The colour is chosen on the UI thread: when not dark, green while a call is active, else
     * yellow if the caller is in the accepted or created state, else unchanged; when dark, black
     * only while a call is active.
     */
    public void changeCallBarBackground(final boolean showDark) {
        if (mCallBar != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!showDark) {
                        if (inActiveCall()) {
                            mCallBar.changeBackgroundToGreen();
                        } else if (isCallerInAcceptedOrCreatedState()){
                            mCallBar.changeBackgroundToYellow();
                        }
                    } else {
                        if (inActiveCall()) {
                            mCallBar.changeBackgroundToBlack();
                        }
                    }
                }
            });
        }
    }

    /**
     * The active user context is checked on the calling thread, and only the visibility change
     * runs on the UI thread.
     */
    public void showCallBar() {
        SdkContext activeUserContext = MainApplication.getActiveUserContext();
        if (mCallBar != null && mConferenceViewManager != null && activeUserContext != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Hides the bar on the UI thread; there is no check on call state here.
     */
    public void hideCallBar() {
        if (mCallBar != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the action bar unless a CallFragment is on top, including when the back stack is empty
     * and there is no top fragment.
     */
    public void updateUiForConferenceView() {
        Fragment fragment = getTopFragment(mActivity);
        updateActionBar(!(fragment instanceof CallFragment));
    }

    /**
     * Does nothing when the host has no support action bar.
     */
    private void updateActionBar(boolean show) {
        if (mActivity != null) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                if (show) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Show call progress while Call is starting up
     */
    public void showCallProgressView(Long callerId) {
        // An existing dialog that is already added or visible is not shown again. The dialog can't
        // be cancelled by the user, and callerId is passed through as the dialog's conversation
        // id, which is null from the event paths here.
        if (mConnectingCallProgressDialog == null) {
            mConnectingCallProgressDialog = new CallProgressDialog();
        } else if (mConnectingCallProgressDialog.isAdded() || mConnectingCallProgressDialog.isVisible()) {
            return;
        }

        mConnectingCallProgressDialog.setConversationId(callerId);
        mConnectingCallProgressDialog.setCancelable(false);
        mConnectingCallProgressDialog.show(mActivity.getSupportFragmentManager(), CallProgressDialog.class.getSimpleName());
    }

    /**
     * Dismiss dialog that was previously shown with showCallProgressView
     */
    public void hideCallProgressDialogView() {
        // Asks for dismissal by posting RemoveCallProgressDialogEvent on the SDK bus instead of
        // dismissing mConnectingCallProgressDialog directly; event handlers call this even when no
        // dialog is shown.
        SdkEventBus.getInstance().post(new RemoveCallProgressDialogEvent());
    }

    /**
     * Asks the user whether to end all calls; on confirmation ends them
     * and finishes the activity
     */
    public void showEndAllCallsDialog() {
        // "Yes" finishes the activity even when there is no active user context and no calls could
        // be ended; "No" only closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle("End all calls?")
                .setMessage("You are currently in a call, would you like to end all calls?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdkContext context = MainApplication.getActiveUserContext();
                        if (context != null) {
                            SdkServiceLauncher.endAllCalls(mActivity, context);
                        }
                        mActivity.finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * With an active user context it refreshes the call function settings, ends all calls and
     * cancels both incoming and in-call notifications; without one it does nothing.
     */
    public void disableCallFunctions() {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null) {
            ConferencingUtil.updateCallFunctionSettings(context, mActivity);

            // Call functions are disabled, so end all calls
            SdkServiceLauncher.endAllCalls(mActivity, MainApplication.getActiveUserContext());

            IncomingCallNotification.cancelAllNotifications();
            InCallNotification.cancelAllNotifications();
        }
    }

    /**
     * Create conference user record if one doesn't already exist
     */
    private void checkConferenceUserRecordExists() {
        // Runs on the thread-pool executor and returns at once, so the record may not exist yet
        // when this method returns.
        new CreateConferenceUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true only when no call is active and this id has not started. Otherwise it fixes the
     * back stack: if a CallFragment lies just below the top, the top is popped to reveal it; if an
     * IncomingCallFragment is on top, it is popped; then a new CallFragment is added only if none
     * is on top and none was revealed.
     */
    private boolean startNewCall(Long callId) {
        boolean addCallFragment = true;
        boolean inCallProgress = false;
        if (inActiveCall() || mConferenceViewManager.hasCallStarted(callId)) {
            inCallProgress = true;
            if (mActivity.getPrevFragment() instanceof CallFragment) {
                // A CallFragment is right below the top fragment, so pop back to it
                // instead of adding another instance
                mActivity.popTopFragment();
                addCallFragment = false;
            } else if (mActivity.getTopFragment() instanceof IncomingCallFragment) {
                mActivity.popTopFragment();
            }

            if (!(mActivity.getTopFragment() instanceof CallFragment)) {
                if (addCallFragment) {
                    addCallFragment();
                }
            }
        }

        return !inCallProgress;
    }

    /**
     * Only MainActivity hosts have a dark background to reset; other hosts are left unchanged.
     */
    private void changeActivityBackgroundColorToNormal() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).activityBackGroundColorDark(false);
        }
    }

    /**
     * Runs only when the active user has the account call function preference enabled; callId may
     * be null when no answer intent was handled.
     */
    private void checkForRecentIncomingCalls(Long callId) {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null && SdkContextPrefs.getInstance().getAccountCallFunctionPref(context.getUserId())) {
            new CheckForRecentIncomingCallsTask(callId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Despite its name, it only refreshes the call function settings, through mActivity, when
     * policy permits conferencing for the active user.
     */
    private void checkReadPhoneStatePermission(final AbstractLoggedInActivity activity) {
        SdkContext context = MainApplication.getActiveUserContext();
        // If conferencing is permitted by policy we refresh the call function settings
        if (context != null && ConferencingUtil.isConferencingPermittedByPolicy(context)) {
            ConferencingUtil.updateCallFunctionSettings(context, mActivity);
        }
    }

    /**
     * Looks up the fragment by the name of the last back-stack entry used as a tag, so it finds
     * one only when that name matches a fragment tag; it returns null when the back stack is
     * empty.
     */
    private Fragment getTopFragment(BaseActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            return fragmentManager.findFragmentByTag(tag);
        }

        return null;
    }

    /**
     * Resets the UI when no call is active and removes the conference view
     */
    public void callEndedUpdateUi() {
        // The background reset, call bar update, view removal and screen-on release happen only
        // when no call remains; the action bar is updated on every call.
        if (!inActiveCall()) {
            MainActivity mainActivity = null;
            if (mActivity instanceof MainActivity) {
                mainActivity = ((MainActivity) mActivity);
            }

            if (mainActivity != null) {
                final MainActivity finalMainActivity = mainActivity;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeActivityBackgroundColorToNormal();
                        // This is MainActivity's own call bar field, not the mCallBar passed to
                        // this handler.
                        finalMainActivity.mCallBar.onCallEnded();
                    }
                });
            }

            // Remove the conference view if one exists and dispose of the view
            SdkEventBus.getInstance().post(new RemoveCallViewEvent());
            SystemUiHelper.keepScreenOn(mActivity, false);
        }

        // Show or hide the action bar depending on the top fragment
        updateUiForConferenceView();
    }

    /**
     * While the keyboard is open, the fragment is stored and the layout listener is attached, and
     * the listener adds it after the keyboard closes; otherwise it is added now and any older
     * pending fragment is dropped.
     */
    private void addConferenceCallFragment(CallFragment callFragment) {
        boolean isKeyBoardShowing = SystemUiHelper.isKeyboardShowing(mActivity);
        if (isKeyBoardShowing) {
            Log.d(TAG, "Keyboard is showing");
            attachGlobalLayoutListener();
            mPendingFragmentToAdd = callFragment;
        } else {
            mPendingFragmentToAdd = null;
            mActivity.addFragment(callFragment, CallFragment.TAG);
        }
    }


    /**
     * Returns null when there is no manager or the manager has no view yet.
     */
    private ConferenceView getConferenceView() {
        if (mConferenceViewManager != null) {
            return mConferenceViewManager.getConferenceView();
        }

        return null;
    }

    /**
     * Detaches mKeyboardListener from the view tree of R.id.messenger_activity; onCallEnded calls
     * it when no call is left, and the listener calls it after a hide-triggered update.
     */
    public void removeGlobalLayoutListener() {
        mActivity.findViewById(R.id.messenger_activity).getViewTreeObserver().removeOnGlobalLayoutListener((mKeyboardListener));
    }

    /**
     * Runs on every layout pass of MainActivity's view. If work is pending and the keyboard still
     * shows, it asks the keyboard to hide, and a later pass sees the result. Once the keyboard is
     * closed, it re-applies insets if requested and then adds the pending CallFragment. If only a
     * fragment was pending, the listener stays attached until removeGlobalLayoutListener runs.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mActivity instanceof MainActivity) {
                View mainActivityView = ((MainActivity) mActivity).mActivityView;

                updateKeyboardShowingState(mainActivityView);
                if (mPendingFragmentToAdd != null || mUpdateView || mUpdateViewOnHide) {
                    // Hide the keyboard first; update the view and add the pending fragment once it is hidden
                    if (mKeyboardIsShowing) {
                        SystemUiHelper.hideKeyboard(mActivity);
                    } else {
                        if (mUpdateViewOnHide) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mUpdateView = false;
                                mUpdateViewOnHide = true;
                                // Re-dispatches the root insets with mUpdateView false and
                                // mUpdateViewOnHide true, so this inset pass zeroes the bottom
                                // margin and substitutes a remembered top; the flag is cleared
                                // afterwards.
                                WindowInsets insets = mParentContainer.getRootWindowInsets();
                                mParentContainer.dispatchApplyWindowInsets(insets);
                                if (mUpdateViewOnHide) {
                                    mUpdateViewOnHide = false;
                                }
                            }
                            removeGlobalLayoutListener();
                        }

                        // The instanceof check also skips a null pending fragment.
                        if (mPendingFragmentToAdd instanceof CallFragment) {
                            mActivity.addFragment(mPendingFragmentToAdd, CallFragment.TAG);
                            mPendingFragmentToAdd = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * Treats the keyboard as showing when the area below the visible frame is more than 15% of the
     * root height. Example: a root height of 2000 and a frame bottom of 1200 give 800 > 300, so
     * showing; a frame bottom of 1900 gives 100, not showing.
     */
    private void updateKeyboardShowingState(View content) {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int screenHeight = content.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        mKeyboardIsShowing = (double) keypadHeight > (double) screenHeight * 0.15;
        Log.d(TAG, "Is keyboard showing - " + mKeyboardIsShowing);
    }

    /**
     * Attaches to MainActivity's mActivityView, so it requires the host to be a MainActivity; both
     * keyboard paths call it only while the keyboard is showing.
     */
    private void attachGlobalLayoutListener() {
        ((MainActivity) mActivity).mActivityView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
    }

    /**
     * Sets up the call state when the host activity is created.
     */
    private void onHostCreated(SdkContext sdkContext) {
        // Cleans up finished transactions, cancels in-call notifications, makes sure a conference
        // user record exists and marks no call active. All calls are then ended unless the launch
        // intent carries extras and the ANSWER action, so an answer from a notification is not cut
        // off at creation.
        EntityCleanUpLauncher.startCleanUpDoneTransactionWork(mActivity, sdkContext.getUserId());

        // Cancel any leftover in-call notifications
        InCallNotification.cancelAllNotifications();
        checkConferenceUserRecordExists();

        ConferenceCallWorker.setIsCallActive(false);
        Intent intent = mActivity.getIntent();
        if (intent == null || intent.getExtras() == null
                || !isCallAction(intent.getAction())) {
            SdkServiceLauncher.endAllCalls(mActivity, sdkContext);
        }
    }

    /**
     * Rebuilds an accepted-call event from the launch intent extras and handles it like a bus
     * event. The -1 defaults mark missing longs, and all of user id, call id and caller id must be
     * present. Example: call id 42 and caller id 7 with a user id start call 42; a missing caller
     * id does nothing.
     */
    private void hasAcceptedCalls(String currentUserId) {
        Intent intent = mActivity.getIntent();
        if (intent != null) {
            Bundle bundle;
            if ((bundle = intent.getExtras()) != null) {
                Log.d(TAG, "has accepted call");
                String conferenceUserId = bundle.getString("EXTRAS_CONFERENCE_USER_ID");
                Long callId = bundle.getLong("EXTRAS_CALL_ID", -1);
                Long callerId =  bundle.getLong("EXTRAS_CALLER_ID", -1);
                if (conferenceUserId != null && callId != -1 && callerId != -1) {
                    CallAcceptedEvent callAcceptedEvent = new CallAcceptedEvent(currentUserId, conferenceUserId, callId, callerId);
                    onCallAccepted(callAcceptedEvent);
                }
            }
        }
    }

    /**
     * Handles an answer action intent sent from a call notification
     *
     * @return The call id
     */
    private Long handleActionAnswerIntent(Bundle bundle) {
        // getLong returns 0 for a missing key. A caller id of 0 answers directly by adding the
        // call screen and creating the caller-answered task; any other value goes through
        // hasAcceptedCalls. The ringtone for the call id is stopped in both cases, and with no
        // user context only the dialog is hidden.
        Long callId = bundle.getLong("EXTRAS_CALL_ID");
        IncomingCallNotification.cancelNotification(callId);
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null) {
            showCallProgressView(null);
            // Answer call and add call fragment
            if (bundle.getLong("EXTRAS_CALLER_ID") == 0) {
                addCallFragment(true);
                ConferenceCallerOperations.createCallerAnsweredTask(context, callId);
            } else {
                hasAcceptedCalls(context.getUserId());
            }

            // Stop ringing the phone
            RingtonePlayer.stopRingtone(callId);
        } else {
            hideCallProgressDialogView();
        }

        return callId;
    }

    /**
     * Show the incoming call fragment
     *
     * @param recentCallsEvent The event holding the recent active calls
     */
    private void showIncomingCallFragment(RecentCallsEvent recentCallsEvent) {
        // Skipped when an IncomingCallFragment is already on top. Otherwise each recent call
        // pushes its own fragment through onIncomingCall and posts a notification, so three calls
        // push three fragments.
        if (!(getTopFragment(mActivity) instanceof IncomingCallFragment) && !recentCallsEvent.getRecentActiveCalls().isEmpty()) {
            List<IncomingCallEvent> recentCalls = recentCallsEvent.getRecentActiveCalls();
            Log.d(TAG,"Recent calls = " +recentCalls.size()+ " - showing incoming call notification");
            for (int i = 0; i < recentCalls.size(); i++) {
                IncomingCallEvent event = recentCalls.get(i);
                onIncomingCall(event);

                // Show incoming call notifications as well
                WorkerFactory.getInstance().createNotifyWorker().handleIncomingCallNotification(event.toBundle());
            }
        }
    }

    /**
     * Handles proper setup with intent's containing notification information
     *
     * @param intent The intent passed to the Host
     */
    public void handleIntentOnResume(Intent intent) {
        // The deferred accepted event is replayed first, and it may be deferred again if the
        // unlock is still pending. Then, with the call function preference on, an ANSWER intent
        // with extras is handled, and before API O recent incoming calls are checked with that
        // call id or null.
        if (mPendingAcceptedCallEvent != null) {
            onCallAccepted(mPendingAcceptedCallEvent);
        }

        Bundle bundle = intent.getExtras();
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null && SdkContextPrefs.getInstance().getAccountCallFunctionPref(context.getUserId())) {
            Long callId = null;
            if (bundle != null && isCallAction(intent.getAction())) {
                callId = handleActionAnswerIntent(bundle);
            }

            if (!ApiHelper.isAPIO()) {
                checkForRecentIncomingCalls(callId);
            }
        }
    }

    /**
     * Only the exact "android.intent.action.ANSWER" action counts; null, blank or any other action
     * returns false.
     */
    public boolean isCallAction(String action) {
        if (StringUtils.isBlank(action)) {
           return false;
        } else if ("android.intent.action.ANSWER".equals(action)) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing when there is no active user context.
     */
    @Override
    public void onHostCreate() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            onHostCreated(sdkContext);
        }
    }

    /**
     * Call state is reset only when no call is active: a deferred accepted event is replayed, and
     * the call bar stays visible if the activity was launched with the ANSWER action, while any
     * other launch hides it.
     */
    @Override
    public void onHostResume(BaseActivity activity) {
        // Refresh the call function settings
        checkReadPhoneStatePermission(mActivity);

        // Only reset the call state when we're not in an active call
        if (!inActiveCall()) {
            if (mPendingAcceptedCallEvent != null) {
                onCallAccepted(mPendingAcceptedCallEvent);
            }

            if (mActivity.getIntent() != null) {
                String action = mActivity.getIntent().getAction();
                if (!StringUtils.isBlank(action) && isCallAction(action)) {
                    return;
                }
            }

            hideCallBar();
        }
    }

    /**
     * Posts RemoveCallViewEvent only when no call is active and the manager reports that none has
     * started.
     */
    @Override
    public void onHostPostResume(BaseActivity activity) {
        if (!inActiveCall() && !mConferenceViewManager.hasAnyCallStarted()) {
            // Remove the call view when no call has started
            SdkEventBus.getInstance().post(new RemoveCallViewEvent());
        }
    }

    /**
     * The host back press needs no call handling here.
     */
    @Override
    public void onHostBackPressed() {

    }

    @Override
    public void onHostPause(BaseActivity activity) {

    }

    @Override
    public void onHostStop(BaseActivity activity) {

    }

    /**
     * Clears the active-call flag, ends all calls and unregisters this handler from the bus, then
     * passes destruction to the React lifecycle callbacks and stops keeping the screen on when an
     * activity is given.
     */
    @Override
    public void onHostDestroy(BaseActivity activity) {
        ConferenceCallWorker.setIsCallActive(false);

        if (mConferenceViewManager != null) {
            SdkContext context = MainApplication.getActiveUserContext();
            SdkServiceLauncher.endAllCalls(mActivity, context);
            // Unsubscribe from the bus
            SdkContext.getEventBus().unregister(this);

            if (inActiveCall()) {
                if (context != null) {
                    InCallNotification.cancelAllNotifications();
                    SdkServiceLauncher.endAllCalls(mActivity, context);
                }
            }

            if (activity != null) {
                Log.d(TAG, "onHostDestroy");
                ReactActivityLifecycleCallbacks.onHostDestroy(activity);
                SystemUiHelper.keepScreenOn(activity, false);
            }
        }
    }

    /**
     * Only logs and forwards the new intent to the React lifecycle callbacks; answer intents are
     * handled on resume through handleIntentOnResume.
     */
    @Override
    public void onHostNewIntent(Intent intent) {
        Log.d(TAG, "onHostNewIntent");
        ReactActivityLifecycleCallbacks.onNewIntent(intent);
    }
}
