/*
 * Routes broadcast intents to background work or to an activity by matching the end of the
 * intent's action. onReceive tests the action against a fixed series of suffixes and does one of
 * four things: enqueues work on a notify, sync, cleanup or badge service; starts an SDK load that
 * then starts user sync; or opens an activity, which depends on whether an active user context
 * exists. registerLocalReceivers subscribes one shared instance to a set of prefixed actions on
 * the local broadcast manager. generateIntent builds intents whose actions carry the package-based
 * prefix.
 */
package co.eldenor.android.messenger.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.eldenor.android.messenger.launch.LaunchActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LoadInstancesOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.service.BadgeService;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.service.EntityCleanupService;
import co.eldenor.android.sdk.service.NotifyService;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.service.UserSyncService;
import co.eldenor.android.sdk.worker.NotifyWorker;

/**
 * Receives broadcasts intents associated with the {@link NotifyWorker}.
 */
public class ServiceWorkerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ServiceWorkerBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The log runs before the null check, so an intent without an action is logged with "null"
        // and then dropped.
        Log.d(TAG, "Received broadcast with action " + intent.getAction());
        // Every branch below reads the action, so an intent without one does nothing.
        if (intent.getAction() != null) {
            // Only the first matching branch runs, and suffix matching routes an action the same
            // way whether it carries this receiver's package prefix or the NotifyWorker package
            // prefix; registerLocalReceivers uses both.
            if (isNotifyServiceWork(intent)) {
                NotifyService.enqueueWork(context, intent);
            } else if (intent.getAction().endsWith("DELETE_AGED_MESSAGES")) {
                UserSyncService.enqueueWork(context, intent);
            } else if (intent.getAction().endsWith("CLEANUP_EXPIRATION")) {
                EntityCleanupService.enqueueWork(context, intent);
            } else if (intent.getAction().endsWith("CLEANUP_ON_START")) {
                EntityCleanupService.enqueueWork(context, intent);
            } else if (intent.getAction().endsWith("LOAD_SDK")) {
                // Neither the intent nor the receiver context is used here; the load runs against
                // the application context from MainApplication.
                startLoadSdkOperation();
            } else if (intent.getAction().endsWith("BADGE_UPDATE")) {
                BadgeService.enqueueWork(context, intent);
            } else if (Intent.ACTION_ANSWER.equals(intent.getAction())) {
                launchActionAnswer(context, intent);
            } else if (intent.getAction().endsWith("START_LAUNCHER_ACTIVITY")) {
                // Defaults to the launch screen, and switches to the main screen only when an
                // active user context exists.
                Class<?> activityClass = LaunchActivity.class;
                if (MainApplication.getActiveUserContext() != null) {
                    activityClass = MainActivity.class;
                }
                Intent launcherIntent = new Intent(context, activityClass);
                // The receiver context is not an activity, so a new task is required
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcherIntent);
            }
        }
    }

    /**
     * Makes the same screen choice as the launcher branch, but sets ACTION_ANSWER on the new
     * intent and copies the incoming intent's extras onto it.
     */
    private void launchActionAnswer(Context context, Intent moreintent) {
        Intent answerIntent = new Intent(context,
                MainApplication.getActiveUserContext() == null ?
                        LaunchActivity.class : MainActivity.class);
        answerIntent.setAction(Intent.ACTION_ANSWER);
        // An intent without extras returns null here, so the copy is skipped.
        if (moreintent.getExtras() != null) {
            answerIntent.putExtras(moreintent.getExtras());
        }
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(answerIntent);
    }

    /**
     * Register different intents for the purpose of doing work related to the {@link
     * NotifyWorker}
     *
     * @param context The context where the receivers must be registered
     */
    public static void registerLocalReceivers(Context context) {
        // One receiver instance is registered for every action below, so all of them arrive in the
        // same onReceive. Each call of this method creates and registers another instance.
        final ServiceWorkerBroadcastReceiver defaultBroadcastNotification = new ServiceWorkerBroadcastReceiver();
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Filters match the full action string. The first eight use this receiver's package as the
        // prefix and the last four use the NotifyWorker package, each followed by ".intent." and
        // the suffix that onReceive checks.
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_CLICK"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_CANCEL"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_REMINDER"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_LOGOUT"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_NEW_MESSAGES"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_MESSAGE_READ"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.NOTIFY_SCHEDULE_REMINDER"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(ServiceWorkerBroadcastReceiver.class.getPackage().getName() + ".intent.LOAD_SDK"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(NotifyWorker.class.getPackage().getName() + ".intent.DELETE_AGED_MESSAGES"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
            new IntentFilter(NotifyWorker.class.getPackage().getName() + ".intent.CLEANUP_EXPIRATION"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
                new IntentFilter(NotifyWorker.class.getPackage().getName() + ".intent.NOTIFY_MESSAGE_SEND_FAILED"));
        localBroadcastManager.registerReceiver(defaultBroadcastNotification,
                new IntentFilter(NotifyWorker.class.getPackage().getName() + ".intent.NOTIFY_CALL"));
    }

    /**
     * Constructs an intent to call this receiver with a user id.
     *
     * @param context The context for creating the intent
     * @param userId  The user id
     * @param action  The action that will be called on the intent.
     * @return The intent built with an action and with the user id set
     * as the extra "sdk_user_id"
     */
    public static Intent generateIntent(final Context context, final String userId, String action) {
        // Builds the base intent first and then adds the user id under "sdk_user_id".
        Intent intent = generateIntent(context, action);
        intent.putExtra("sdk_user_id", userId);
        return intent;
    }

    /**
     * Constructs an intent to call this receiver.
     *
     * @param context The context for creating the intent
     * @param action  The action that will be called on the intent.
     * @return The intent built with the passed in action.
     */
    public static Intent generateIntent(final Context context, String action) {
        // Setting the component to this class makes the intent explicit to this receiver.
        Intent intent = new Intent(context, ServiceWorkerBroadcastReceiver.class);
        String pkg = ServiceWorkerBroadcastReceiver.class.getPackage().getName();
        intent.addCategory(pkg);
        // For example, the action "LOAD_SDK" becomes
        // "co.eldenor.android.messenger.broadcast.intent.LOAD_SDK", which onReceive routes by its
        // LOAD_SDK suffix.
        intent.setAction(pkg + ".intent." + action);
        return intent;
    }

    /**
     * Only called after onReceive has checked the action for null. NOTIFY_CLICK is registered and
     * listed here, so it is handed to the notify service.
     */
    private boolean isNotifyServiceWork(final Intent intent) {
        final String action = intent.getAction();
        // Any one of these ten suffixes sends the intent to NotifyService.
        return action.endsWith("NOTIFY_CLICK") ||
            action.endsWith("NOTIFY_CANCEL") ||
            action.endsWith("NOTIFY_REMINDER") ||
            action.endsWith("NOTIFY_LOGOUT") ||
            action.endsWith("NOTIFY_NEW_MESSAGES") ||
            action.endsWith("NOTIFY_MESSAGE_READ") ||
            action.endsWith("NOTIFY_SCHEDULE_REMINDER") ||
            action.endsWith("NOTIFY_MESSAGE_SEND_FAILED") ||
            action.endsWith("NOTIFY_CALL") ||
            action.endsWith("INCOMING_CALL_NOTIFICATION_CANCELED");
    }

    private void startLoadSdkOperation() {
        // When MainApplication reports the SDK as loaded, the broadcast has no effect.
        if (!MainApplication.isSdkLoaded()) {
            Log.d(TAG, "Start Load Sdk Operation");
            // onPreExecute is left empty; only the result in onPostExecute is acted on.
            LoadInstancesOperation.execute(MainApplication.getAppContext(), new OperationCallback<Boolean>() {
                @Override
                public void onPreExecute() {

                }
                @Override
                public void onPostExecute(Boolean loadSuccess, Exception error) {
                    Log.d(TAG, "Sdk Load Result = " + loadSuccess);
                    // On success, background user sync starts for the active user's id, but only
                    // when both the user context and the application context are present. A failed
                    // load is only logged.
                    if (loadSuccess) {
                        final SdkContext activeUserContext = MainApplication.getActiveUserContext();
                        final MainApplication appContext = MainApplication.getAppContext();
                        if (activeUserContext != null && appContext != null) {
                            SdkServiceLauncher.startUserSyncWork(appContext, activeUserContext.getUserId());
                        }
                    }
                }
            });
        }
    }
}
