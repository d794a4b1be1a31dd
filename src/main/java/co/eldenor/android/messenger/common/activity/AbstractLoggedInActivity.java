/*
 * Base for activities that need a signed-in user. A listener object stays subscribed to the SDK
 * event bus for the activity's whole life and turns logout, management action, policy violation,
 * expired refresh token, unread message and upgrade events into screens, dialogs, toasts or a
 * logout. mResumed, kept by resume and pause, gates most of these handlers. A logout sets an
 * app-wide pending flag that sends the user to the welcome screen on resume. onStart puts a splash
 * fragment in front when no user context is active, and a static flag lets one device sync be
 * skipped.
 */
package co.eldenor.android.messenger.common.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import co.eldenor.android.messenger.common.dialog.ClientUpgradeDialog;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.management.ActionExecutor;
import co.eldenor.android.messenger.management.PolicyEnforcementActivity;
import co.eldenor.android.messenger.message.MessageToaster;
import co.eldenor.android.messenger.operation.DeviceSyncOperation;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.PasscodeUnlockActivity;
import co.eldenor.android.messenger.splash.SplashScreenFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.ClientUpgradeRequired;
import co.eldenor.android.sdk.event.ManagementActionsPending;
import co.eldenor.android.sdk.event.NewUnreadMessages;
import co.eldenor.android.sdk.event.PolicyStatementsViolated;
import co.eldenor.android.sdk.event.RefreshTokenExpired;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.worker.JobServiceScheduler;
import co.eldenor.android.sdk.worker.NotifyWorker;

import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * Abstract base activity from which all activities requiring a logged in client should extend.
 *
 */
public abstract class AbstractLoggedInActivity extends AbstractAsyncActivity {

    protected static final String TAG = AbstractLoggedInActivity.class.getSimpleName();
    /**
     * The flag is static, so a skip requested by any instance is used up by whichever activity
     * next calls handleDeviceSyncOnResume.
     */
    private static boolean mSkipDeviceSyncOnNextResume;

    private Object mEventListener;
    private MessageToaster mMessageToaster;
    /**
     * True only between onResume and onPause. The event handlers and the logout callback read it.
     */
    private boolean mResumed;
    private ClientUpgradeDialog mClientUpgradeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every handler except logout is ignored unless the activity is between onResume and
        // onPause, so background activities do not open screens or dialogs. Management actions
        // also run while the lock screen is up, so a remote unlock reaches it.
        mEventListener = new Object() {

            @Subscribe
            public void onUserLogout(UserLogout event) {
                Log.d(TAG, "onUserLogout");
                // Progress is hidden for every logout reason, even when the activity stays on
                // screen.
                hideProgress();
                /* Logout reason 13 does not send the user back to the welcome screen. */
                if (event.getReason() != 13) {
                    // The flag is kept in MainApplication, not in the activity, so it outlives
                    // this instance.
                    MainApplication.setLogoutPending(true);
                    launchWelcomeActivity();
                    // All scheduled jobs are cancelled only on this path, together with setting
                    // the pending flag.
                    JobServiceScheduler.cancelAllJobs(AbstractLoggedInActivity.this);
                }
            }

            @Subscribe
            public void onActionsPending(ManagementActionsPending event) {
                if (mResumed || PasscodeUnlockActivity.isLockScreenResumed()) {
                    AbstractLoggedInActivity.this.onActionsPending(event);
                }
            }

            @Subscribe
            public void onPolicyViolation(PolicyStatementsViolated event) {
                if (mResumed) {
                    AbstractLoggedInActivity.this.onPolicyViolation(event);
                }
            }

            @Subscribe
            public void onRefreshTokenExpired(RefreshTokenExpired event) {
                if (mResumed) {
                    AbstractLoggedInActivity.this.onRefreshTokenExpired(event);
                }
            }

            @Subscribe
            public void onNewUnreadMessages(NewUnreadMessages event) {
                if (mResumed) {
                    AbstractLoggedInActivity.this.onNewUnreadMessages(event);
                }
            }

            @Subscribe
            public void onClientUpgradeRequired(ClientUpgradeRequired event) {
                if (mResumed) {
                    AbstractLoggedInActivity.this.onClientUpgradeRequired(event);
                }
            }
        };

        // The anonymous listener is registered, not the activity, so only its handlers get these
        // events; onDestroy unregisters the same object.
        SdkContext.getEventBus().register(mEventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;

        // Set by onUserLogout in any instance, so an activity that was paused during a logout
        // leaves for the welcome screen as soon as it resumes.
        if (MainApplication.isLogoutPending()) {
            Log.d(TAG, "Log user out onResume");
            launchWelcomeActivity();
        }

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The new message notification is cleared whenever a logged-in screen comes to the
        // foreground.
        if (notificationManager != null) {
            notificationManager.cancel(NotifyWorker.NEW_MESSAGE_NOTIFICATION_ID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    public void onDestroy() {
        SdkContext.getEventBus().unregister(mEventListener);
        if (mClientUpgradeDialog != null) {
            mClientUpgradeDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        /* Without an active user context, show the splash screen */
        if (MainApplication.getActiveUserContext() == null &&
                !SplashScreenFragment.isSplashScreenOnTopOfStack(getSupportFragmentManager())) {
            Log.d(TAG, "User context is null");
            // The check on the top of the stack keeps repeated starts from stacking a second
            // splash fragment. The fragment is added before super.onStart runs.
            addFragment(new SplashScreenFragment(), "Splash Screen Tag");
        } else {
            Log.d(TAG, "User has context");
        }

        super.onStart();
    }

    @Override
    public void onBackPressed() {
        /* The back press here is to make sure that we exit out correctly if a user is on Splash
         * Screen.
         */
        FragmentManager manager = getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(stackCount - 1);

        if (entry != null && entry.getName() != null &&
                entry.getName().equals("Splash Screen Tag")) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void skipDeviceSyncOnNextResume() {
        mSkipDeviceSyncOnNextResume = true;
    }

    public void launchWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, leaving the
        // welcome screen alone; finish is called on this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void handleDeviceSyncOnResume() {
        // The skip lasts for one call only: the flag is reset here, so the next call runs the sync
        // again.
        if (mSkipDeviceSyncOnNextResume) {
            mSkipDeviceSyncOnNextResume = false;
        } else {
            // Runs the sync with the application context and registers this activity with the
            // returned operation.
            DeviceSyncOperation.execute(MainApplication.getAppContext(), null).registerFor(this);
        }
    }

    public boolean isCurrentActiveUserId(String userId) {
        SdkContext userContext = MainApplication.getActiveUserContext();
        // False when no user is active, so events for any user are ignored then.
        return (userContext != null && userContext.getUserId().equals(userId));
    }

    /**
     * Public, so subclasses can override how pending management actions are handled.
     */
    public void onActionsPending(ManagementActionsPending event) {
        ActionExecutor.executeActions(this);
    }

    private void onPolicyViolation(PolicyStatementsViolated stateData) {
        /* Don't do anything if we are already on the PolicyEnforcementActivity. */
        if (this instanceof PolicyEnforcementActivity) {
            return;
        }
        // The checks run in order: no active user, user not affected, lock screen up or unlock
        // pending. The enforcement screen opens only when all of them pass.
        SdkContext activeUserContext = MainApplication.getActiveUserContext();
        if (activeUserContext == null) {
            Log.w(TAG, "Ignoring policy violation event because activeUserContext is null");
        } else if (!ManagementOperations.currentUserAffected(activeUserContext, stateData)) {
            Log.v(TAG, "Ignoring policy violation event because none apply to the active " +
                       "device/client/user");
        } else if (PasscodeUnlockActivity.isLockScreenResumed() || MainApplication.isUnlockPending()) {
            /* Nothing to do while the passcode unlock is showing or pending. */
        } else {
            Intent intent = new Intent(this, PolicyEnforcementActivity.class);
            // CLEAR_TOP brings an existing enforcement activity forward and closes the activities
            // above it, instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("sdk_user_id", activeUserContext.getUserId());
            startActivity(intent);
        }
    }

    private void onRefreshTokenExpired(RefreshTokenExpired refreshTokenExpired) {
        // An event for a user other than the active one is only logged.
        if (!isCurrentActiveUserId(refreshTokenExpired.getSdkUserId())) {
            Log.w(TAG, "Refresh token expired event received with no active users available to " +
                       "log out");
            return;
        }
        Log.i(TAG, "Logging out active user due to expired refresh token");
        UserLogoutOperation.execute(MainApplication.getAppContext(),
                                    MainApplication.getActiveUserContext(),
                                    4,
                                    new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgress("Logging out...");
            }

            @Override
            public void onPostExecute(Object result, Exception exception) {
                hideProgress();
                // Progress is hidden whether or not an exception came back, but the welcome screen
                // launches only if this activity is still resumed when the logout finishes.
                if (mResumed) {
                    Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
        }).registerFor(this);
    }

    public void onNewUnreadMessages(NewUnreadMessages event) {
        if (shouldShowNewMessageIndicator(event)) {
            showNewMessageIndicator(event.getSdkUserId(), event.getConversationMessageIdMap());
        }
    }

    public void onClientUpgradeRequired(ClientUpgradeRequired event) {
        Log.w(TAG, "Client upgrade required event fired");
        // The dialog is shown each time the event arrives while the activity is resumed.
        getClientUpgradeDialog(event.getMessage()).show();
    }

    public boolean shouldShowNewMessageIndicator(NewUnreadMessages event) {
        Boolean muteInAppToast = NotificationPrefs.getNotifyMuteInAppToast(
            MainApplication.getAppContext(), event.getSdkUserId());
        // All three must hold: the event's user is the active one, the app's activity state equals
        // 2, and in-app toasts are not muted for that user.
        return (isCurrentActiveUserId(event.getSdkUserId()) &&
                MainApplication.getActivityState() == 2 && !muteInAppToast);
    }

    public void showNewMessageIndicator(String userId,
                                                  Map<Long, List<Long>> conversationMessageIdMap) {
        if (mMessageToaster == null) {
            // The toaster is built on first use and kept for the life of the activity.
            mMessageToaster = new MessageToaster(getApplicationContext());
        }

        if (conversationMessageIdMap.size() == 0) {
            return;
        }

        // A toast shows only when at least one conversation has a non-empty message list; for
        // example, {5: [], 7: null} returns early, while {5: [], 7: [42]} is toasted.
        boolean shouldDisplay = true;
        for (List<Long> messageList : conversationMessageIdMap.values()) {
            if (messageList != null && !messageList.isEmpty()) {
                shouldDisplay = false;
                break;
            }
        }
        if (shouldDisplay) {
            return;
        }

        mMessageToaster.buildAndToast(userId, conversationMessageIdMap);
    }

    private synchronized ClientUpgradeDialog getClientUpgradeDialog(String message) {
        // The dialog is built once with the first event's message, so later upgrade events show
        // the same dialog with that message; onDestroy dismisses it.
        if (mClientUpgradeDialog == null) {
            mClientUpgradeDialog = new ClientUpgradeDialog(this, message);
        }
        return mClientUpgradeDialog;
    }
}
