package co.eldenor.android.sdk.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.notification.MissedCallNotification;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class NotifyServiceLauncher {

    public static final String FLAG_NOTIFY_NEW_MESSAGES = "NOTIFY_NEW_MESSAGES";
    public static final String FLAG_NOTIFY_MESSAGE_READ = "NOTIFY_MESSAGE_READ";
    public static final String FLAG_NOTIFY_LOGOUT = "NOTIFY_LOGOUT";
    public static final String FLAG_NOTIFY_CANCEL = "NOTIFY_CANCEL";
    public static final String FLAG_NOTIFY_CLICK = "NOTIFY_CLICK";
    public static final String FLAG_NOTIFY_REMINDER = "NOTIFY_REMINDER";
    public static final String FLAG_NOTIFY_SCHEDULE_REMINDER = "NOTIFY_SCHEDULE_REMINDER";
    public static final String FLAG_INCOMING_CALL_NOTIFICATION_CANCELED = "INCOMING_CALL_NOTIFICATION_CANCELED";

    /**
     * Generate and display a logout notification for the given sdk user.
     *
     * @param context Application context.
     * @param userId SDK local user ID.
     * @param userName SDK local user name.
     * @param reason Reason for the notification.
     */
    public static void startNotifyLogoutWork(Context context, String userId, String userName, int reason) {
        Intent intent = WorkerFactory.createWork(userId, FLAG_NOTIFY_LOGOUT);
        intent.putExtra("sdk_user_name", userName);
        intent.putExtra("logout_reason", reason);
        scheduleNotifyWork(context, intent);
    }

    /**
     * Generate a notification about new messages.
     *
     * @param context             Application context.
     * @param userId               SDK user ID.
     * @param earliestMessageId Earliest message in the list of new messages.
     */
    public static void startNotifyNewMessagesWork(Context context, String userId, long earliestMessageId) {
        Intent intent = WorkerFactory.createWork(userId, FLAG_NOTIFY_NEW_MESSAGES);
        intent.putExtra("earliest_message_id", earliestMessageId);
        scheduleNotifyWork(context, intent);
    }

    /**
     * Generate a notification about messages being read by the recipient remotely.
     *
     * @param context             Application context.
     * @param userId               SDK user ID.
     * @param earliestMessageId Earliest message being read on the remote party.
     */
    public static void startNotifyMessageReadWork(Context context, String userId, long earliestMessageId) {
        Intent intent = WorkerFactory.createWork(userId, FLAG_NOTIFY_MESSAGE_READ);
        intent.putExtra("earliest_message_id", earliestMessageId);
        scheduleNotifyWork(context, intent);
    }

    /**
     * Cancel all notifications for a given sdk user.
     *
     * @param context         Application context.
     * @param sdkUserId The SDK user for which to cancel notifications.
     */
    public static void startNotifyCancelWork(Context context, String sdkUserId) {
        Intent intent = WorkerFactory.createWork(sdkUserId, FLAG_NOTIFY_CANCEL);
        // A blank user ID is left out of the extras, so the worker receives no user to narrow the
        // cancellation to.
        if (!StringUtils.isBlank(sdkUserId)) {
            intent.putExtra("sdk_user_id", sdkUserId);
        }
        scheduleNotifyWork(context, intent);
    }

    /**
     * Cancels all notifications by force.
     *
     * @param context Application context.
     */
    public static void cancelAllNotificationsImmediately(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The call notification helpers are cleared before cancelAll, so their own tracked
            // state is reset along with the system notifications; if no manager is available,
            // nothing is cleared.
            InCallNotification.cancelAllNotifications();
            IncomingCallNotification.cancelAllNotifications();
            MissedCallNotification.cancelAllNotifications();
            manager.cancelAll();
        }
    }

    /**
     * Schedule work for a reminder notification.
     *
     * @param context               Application context.
     * @param userId                 SDK user.
     * @param reminderTimeoutMinutes Inactivity timeout in minutes to wait for the reminding notification.
     */
    public static void startScheduleNotificationReminderWork(Context context, String userId, int reminderTimeoutMinutes) {
        Intent intent = WorkerFactory.createWork(userId, FLAG_NOTIFY_SCHEDULE_REMINDER);
        intent.putExtra("reminder_timeout_minutes", reminderTimeoutMinutes);
        scheduleNotifyWork(context, intent);
    }

    /**
     * Notify call by passing in an action and an extras bundle.
     *
     * @param context Application context.
     * @param userId  SDK user ID.
     * @param action  Action to invoke.
     * @param extras  Bundle of key/value extras.
     */
    public static void startNotifyCallIntent(Context context, String userId, String action, Bundle extras) {
        Intent intent = generateNotifyCallIntent(userId, action, extras);
        startService(context, intent);
    }

    public static Intent generateNotifyCallIntent(String userId, String action, Bundle extras) {
        // The action is built by createSdkBroadcastIntent; startService matches it by suffix, so
        // it must still end in "NOTIFY_CALL".
        Intent intent = SdkServiceLauncher.createSdkBroadcastIntent(userId, "NOTIFY_CALL");
        intent.putExtra("NOTIFY_CALL_ACTION", action);
        intent.putExtra("sdk_user_id", userId);
        if (extras != null) {
            // Caller extras are added last and can replace the action and user ID extras set
            // above.
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Start the notification service with a given action and extras.
     *
     * @param context Application context.
     * @param intent  Intent with all the necessary information to perform a notification action.
     */
    public static void startService(Context context, Intent intent) {
        // Matching is done by suffix on the action, so an intent with any other action is silently
        // dropped; a null action throws.
        if (intent.getAction().endsWith(FLAG_NOTIFY_CLICK) || intent.getAction().endsWith(FLAG_NOTIFY_CANCEL) ||
                intent.getAction().endsWith(FLAG_NOTIFY_REMINDER) || intent.getAction().endsWith(FLAG_NOTIFY_LOGOUT) ||
                intent.getAction().endsWith("NOTIFY_MESSAGE_SEND_FAILED") ||
                intent.getAction().endsWith(FLAG_NOTIFY_NEW_MESSAGES) || intent.getAction().endsWith(FLAG_NOTIFY_MESSAGE_READ) ||
                intent.getAction().endsWith(FLAG_NOTIFY_SCHEDULE_REMINDER) ||
                intent.getAction().endsWith("NOTIFY_CALL")) {
            NotifyService.enqueueWork(context, intent);
        }
    }

    private static void scheduleNotifyWork(Context context, Intent intent) {
        // Uses the same job ID as NotifyService.enqueueWork, so both paths are treated as the same
        // notify work.
        WorkerFactory.scheduleWork(context, WorkerFactory.createWorkItem(context, JobSchedulerConstants.ID_NOTIFY_SERVICE, intent));
    }
}
