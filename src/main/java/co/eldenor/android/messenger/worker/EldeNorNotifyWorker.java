/*
 * Supplies the messenger app's side of the SDK's NotifyWorker: the intents that route notification
 * taps, call answers and broadcasts, and the handlers that turn bundles into visible
 * notifications. Most handlers follow one pattern: read the SDK user id from the bundle, build an
 * SDK notification with the app's icons and LED colour, fill it from a details object, then call
 * display(). Where an activity is chosen, a null MainApplication.getActiveUserContext() (or bundle
 * context) selects LaunchActivity; otherwise MainActivity is used. New-message alerts share
 * per-user state in NotificationPrefs, which stores the newest message id already notified so that
 * repeats stay silent.
 */
package co.eldenor.android.messenger.worker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;

import co.eldenor.android.messenger.broadcast.ServiceWorkerBroadcastReceiver;
import co.eldenor.android.messenger.call.activities.IncomingCallActivity;
import co.eldenor.android.messenger.launch.LaunchActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.service.MainServiceLauncher;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.notification.AllUnreadNotificationDetails;
import co.eldenor.android.sdk.notification.AllUnreadsNotification;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.InCallNotificationDetails;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotificationDetails;
import co.eldenor.android.sdk.notification.LogoutNotification;
import co.eldenor.android.sdk.notification.LogoutNotificationDetails;
import co.eldenor.android.sdk.notification.MessageSendFailedNotification;
import co.eldenor.android.sdk.notification.MessageSendFailedNotificationDetails;
import co.eldenor.android.sdk.notification.MissedCallNotification;
import co.eldenor.android.sdk.notification.MissedCallNotificationDetails;
import co.eldenor.android.sdk.notification.NewMessagesNotification;
import co.eldenor.android.sdk.notification.NewMessagesNotificationDetails;
import co.eldenor.android.sdk.notification.NotificationChannelHelper;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.messenger.R;

public class EldeNorNotifyWorker extends NotifyWorker {

    /**
     * Hands the context and intent straight to the base worker.
     */
    public EldeNorNotifyWorker(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * Takes the application-wide context from MainApplication, so the worker can be created
     * without a caller-supplied context.
     */
    public EldeNorNotifyWorker() {
        super(MainApplication.getAppContext());
    }

    @Override
    public Intent generateAnswerCallIntent(Context context, String sdkUserId, String action) {
        // A null active user context sends the answer action to LaunchActivity; otherwise
        // MainActivity receives it directly.
        Class activityClass = MainApplication.getActiveUserContext() == null ?
                LaunchActivity.class : MainActivity.class;
        Intent intent = new Intent(context, activityClass);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity forward
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(action);
        intent.putExtra("sdk_user_id", sdkUserId);
        return intent;
    }

    @Override
    public Intent generateNotifyClickIntent(Context context, String sdkUserId) {
        Class activityClass = MainApplication.getActiveUserContext() == null ?
                LaunchActivity.class : MainActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("sdk_user_id", sdkUserId);
        return intent;
    }

    @Override
    public Intent generateReceiverBroadcastIntent(Context context, String sdkUserId, String action) {
        Intent intent = new Intent(context, ServiceWorkerBroadcastReceiver.class);
        // The action is namespaced by the receiver's own package, e.g. action "DISMISS" becomes
        // "co.eldenor.android.messenger.broadcast.intent.DISMISS".
        intent.setAction(ServiceWorkerBroadcastReceiver.class.getPackage().getName()
                + ".intent." + action);
        intent.putExtra("sdk_user_id", sdkUserId);
        return intent;
    }

    @Override
    public Intent generateNotifyWorkerBroadcastIntent(Context context, String sdkUserId, String action) {
        Intent intent = new Intent(context, ServiceWorkerBroadcastReceiver.class);
        // Same receiver class as above, but the prefix is NotifyWorker's package, giving
        // "co.eldenor.android.sdk.worker.intent.<action>", so the two generators differ only in
        // the action namespace.
        intent.setAction(NotifyWorker.class.getPackage().getName() + ".intent." + action);
        intent.putExtra("sdk_user_id", sdkUserId);
        return intent;
    }

    @Override
    public Intent generateLauncherIntent(Context context) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        Class activityClass = sdkContext == null ? LaunchActivity.class : MainActivity.class;
        // Unlike the other generators, no flags, action or extras are set on this intent.
        return new Intent(mContext, activityClass);
    }

    @Override
    public Intent generateMainActivityIntent(Context context) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    public Intent generateIncomingCallLauncherIntent(Context context) {
        // When ApiHelper.isAPIO() holds, IncomingCallActivity is started in a new task;
        // FLAG_ACTIVITY_NO_USER_ACTION stops the paused activity from getting the user-leave-hint
        // callback.
        if (ApiHelper.isAPIO()) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(mContext, IncomingCallActivity.class);
            return intent;
        } else {
            // Otherwise the ordinary launcher intent is reused and tagged with the in-app
            // incoming-call action for the receiving activity to recognise.
            Intent intent = generateLauncherIntent(context);
            intent.setAction("ACTION_INCOMING_CALL_NOTIFY_IN_APP");
            return intent;
        }
    }

    @Override
    public void handleLogoutNotification(Bundle data) {
        String userId = BundleUtils.extractSdkUserId(data);
        String userName = BundleUtils.extractSdkUserName(data);
        // A bundle without "logout_reason" yields reason code 0.
        final int reasonCode = BundleUtils.extractIntExtra(data, "logout_reason", 0);
        LogoutNotification logoutNotification = new LogoutNotification(EldeNorOrm.context(),
                userId, R.drawable.ic_logo_white, getLargeIcon(),
                R.color.at_notification_led);
        logoutNotification.build(new LogoutNotificationDetails(reasonCode, userName));
        logoutNotification.display();
    }

    @Override
    public boolean shouldNotifyUser(String userId) {
        // Notifies if the user enabled notifications while in the app, or if the activity state is
        // 0; e.g. preference off and state 2 gives false.
        boolean notifyWhenInApp = NotificationPrefs.getNotifyWhenInApp(
                EldeNorOrm.context(), userId);
        return notifyWhenInApp || (MainApplication.getActivityState() == 0);
    }

    @Override
    public void handleNotificationClick(Bundle data) {
        // The notification is cancelled before navigating, so a tap both dismisses it and opens
        // the conversation.
        handleNotificationCancel(data);
        SdkContext sdkContext = BundleUtils.extractSdkContext(data);

        Class activityClass = sdkContext == null ?
                LaunchActivity.class : MainActivity.class;
        Intent intent = new Intent(EldeNorOrm.context(), activityClass);
        long convId = extractConversationId(data);
        intent.setAction("co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW");
        // The conversation id travels as the "cnv_" extra with the CONVERSATION_VIEW action to
        // whichever activity was chosen.
        intent.putExtra("cnv_", convId);
        if (sdkContext != null) {
            // user is already logged in
            if (MainApplication.getActivityState() != 2) {
                // the app is not in the foreground, so it may have to be unlocked first
                intent.putExtra("app_may_be_locked", true);
            }
        }
        // setFlags replaces any earlier flags; FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EldeNorOrm.context().startActivity(intent);
    }

    @Override
    public void handleMessageSendFailed(Bundle data) {
        String userId = BundleUtils.extractSdkUserId(data);
        // Bundle.getLong returns 0 when "conversation_id" or "_id" is absent.
        Long convId = data.getLong("conversation_id");
        Long msgId = data.getLong("_id");
        MessageSendFailedNotification notification = new MessageSendFailedNotification(mContext,
                userId, R.drawable.ic_logo_white, getLargeIcon(),
                R.color.at_notification_led);
        notification.build(new MessageSendFailedNotificationDetails(convId, msgId));
        notification.display();
    }

    @Override
    public void doHandleMessagesNotification(final String userId,
                                             final long newestId,
                                             final boolean beep) {
        // The details are requested silent when beep is false; a null result means there is
        // nothing to show.
        NewMessagesNotificationDetails details = generateNewMessageDetails(userId,
                newestId, !beep);
        // only set the new notifying latest message id once any messages are processed
        Long prevLatest = NotificationPrefs.getNotifyingPrevLatestMessageId(
                EldeNorOrm.context(), userId);
        // Example: stored 40 and latest unread 42 store 42 and alert normally; a later call with
        // latest 42 is not greater, so it becomes silent and the same message never alerts twice.
        if (details != null && prevLatest < details.getLatestUnreadMessageId()) {
           // there's a new largest message id
            NotificationPrefs.setNotifyingPrevLatestMessageId(
                    EldeNorOrm.context(), userId, details.getLatestUnreadMessageId());
        } else if (details != null) {
            // there is no newer message in this notify - make this notify silent
            details.setSilent(true);
        }

        // With no details the existing unread-messages notification is removed instead.
        if (details == null) {
            cancelNewUnreadMessagesNotification(userId);
        } else {
            notifyUser(userId, details);

            // Reminders and forced audio apply only to beeping notifies, not to silent refreshes.
            if (beep) {
                int repeat = NotificationPrefs.getNotifyReminder(
                        EldeNorOrm.context(), userId);
                // A reminder setting of 0 or below schedules nothing.
                if (repeat > 0) {
                    scheduleReminder(userId, repeat);
                }
                boolean playAudio = NotificationPrefs.getNotifyForceAudio(
                        EldeNorOrm.context(), userId);
                if (playAudio) {
                    // The finally block releases the player even if playback throws; in that case
                    // mp is still null when passed to releaseMediaPlayer.
                    MediaPlayer mp = null;
                    try  {
                        mp = playNotificationAudio(true, false);
                    } finally {
                        releaseMediaPlayer(mp);
                    }
                }
            }
        }
    }

    @Override
    public void handleCleanUpInCallNotification(String userId) {
        // Shows nothing itself; when no user context is active it only asks the service launcher
        // to load the SDK.
        if (MainApplication.getActiveUserContext() == null) {
            MainServiceLauncher.broadcastLoadSdkIntent(mContext);
        }
    }

    @Override
    public void handleIncomingCallNotification(Bundle data) {
        String sdkUserId = BundleUtils.extractSdkUserId(data);
        // Bundles without an SDK user id are ignored.
        if (sdkUserId == null) {
            return;
        }
        // make sure the SDK is loaded so that an active user context can be found
        ConferenceHelper.getInstance().loadSdkIfNeeded();

        // If loading still leaves no active user context, no incoming-call notification is shown.
        if (MainApplication.getActiveUserContext() == null) {
            return;
        }


        // The three drawables after the user id are the small call icon, the hang-up action icon
        // and the answer action icon.
        IncomingCallNotification notification = new IncomingCallNotification(mContext,
                sdkUserId,
                R.drawable.ic_call_white_24dp,
                getLargeIcon(),
                R.drawable.ic_call_end_white_48dp,
                R.drawable.ic_call_white_48dp,
                R.color.at_notification_led);
        notification.build(new IncomingCallNotificationDetails(data));
        notification.display();
    }

    @Override
    public void handleInCallNotification(Bundle data) {
        String sdkUserId = BundleUtils.extractSdkUserId(data);
        if (sdkUserId == null) {
            return;
        }
        // A missing "EXTRAS_CALL_ID" reads as 0; a call whose in-call notification is already
        // showing is not posted again.
        long callId = data.getLong("EXTRAS_CALL_ID");
        if (InCallNotification.isNotificationShowing(callId)) {
            return;
        }
        InCallNotification notification = new InCallNotification(mContext,
                sdkUserId,
                R.drawable.ic_call_white_24dp,
                getLargeIcon(),
                R.drawable.ic_call_end_white_48dp,
                R.color.at_notification_led);
        notification.build(new InCallNotificationDetails(data));
        notification.display();
    }

    @Override
    public void createMissedCallNotification(Bundle data) {
        String sdkUserId = BundleUtils.extractSdkUserId(data);
        if (sdkUserId == null) {
            return;
        }

        long callId = data.getLong("EXTRAS_CALL_ID");
        // Same per-call duplicate guard as for in-call notifications, keyed by the call id.
        if (MissedCallNotification.isNotificationShowing(callId)) {
            return;
        }

        MissedCallNotification notification = new MissedCallNotification(mContext,
                sdkUserId,
                R.drawable.ic_call_end_red_900_24dp,
                getLargeIcon(),
                R.color.at_notification_led);
        notification.build(new MissedCallNotificationDetails(data));
        notification.display();
    }

    @Override
    public void updateAllUnreadsNotification(final String userId) {
        // Before Android O, or when the muted new-message channel does not exist, the summary is
        // neither shown nor cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !NotificationChannelHelper.doesChannelExist(EldeNorOrm.context(),
                "muted_new_message_notification_id")) {
            return;
        }

        if (MainApplication.getActiveUserContext() != null) {
            // The summary shows the user's total unread count from the conversation model access.
            long allUnreads = EldeNorOrm.conversationModelAccess().getTotalUnreadCount(
                    userId);
            AllUnreadsNotification notification = new AllUnreadsNotification(EldeNorOrm.context(),
                    userId, R.drawable.ic_logo_white, getLargeIcon(),
                    R.color.at_notification_led);
            notification.build(new AllUnreadNotificationDetails(allUnreads));
            notification.display();
        } else {
            // Without an active user context the summary notification is removed; getSystemService
            // may return null, hence the check.
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NotifyWorker.ALL_UNREAD_MESSAGE_NOTIFICATION_ID);
            }
        }
    }

    private void notifyUser(String userId,
                            NewMessagesNotificationDetails details) {
        // cancel the previous notification before alerting again
        boolean notifyAlertOnce = NotificationPrefs.getNotifyAlertOnce(mContext, userId);
        // Only a non-silent notify with alert-once turned off cancels the existing new-message
        // notification, so a fresh one is posted and alerts again.
        if (!details.getSilent() && !notifyAlertOnce) {
            NotifyWorker.getNotificationManager().cancel(NotifyWorker.NEW_MESSAGE_NOTIFICATION_ID);
        }

        NewMessagesNotification newMessagesNotification = new NewMessagesNotification(
                EldeNorOrm.context(), userId, R.drawable.ic_logo_white, getLargeIcon(),
                R.color.at_notification_led);
        newMessagesNotification.build(details);
        newMessagesNotification.display();
    }

    /**
     * Decodes the app logo on every call; each notification built here takes this bitmap as its
     * large icon.
     */
    private Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(
                EldeNorOrm.context().getResources(),
                R.drawable.ic_logo_app);
    }
}
