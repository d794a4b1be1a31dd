/*
 * Turns notification intents into user-facing effects: notifyUser builds a worker around one
 * intent, and doWork passes its action to doHandleIntent, which picks a handler by the action's
 * suffix. New-message handling keeps per-user state in NotificationPrefs (the id notifying starts
 * from, the previous latest id, and a global flag that a notification exists), and
 * handleReadMessages, cancelNewUnreadMessagesNotification and handleReminderAlarm all read or
 * reset that same state. Reminders are one repeating alarm whose PendingIntent always uses
 * NOTIFY_REMINDER_REQUEST_ID, so scheduling again replaces it and cancelReminder can find it. Call
 * sub-actions cancel call notifications and ringtones, or pass end and reject requests on to
 * conference call work.
 */
package co.eldenor.android.sdk.worker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import co.eldenor.android.sdk.audio.PersistentMediaPlayer;
import co.eldenor.android.sdk.constants.CallConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.view.NotificationMessageView;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.notification.NewMessagesNotificationDetails;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.service.NotifyService;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConferenceCall;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class NotifyWorker extends BaseWorker {

    private static final String TAG = NotifyService.class.getName();

    /**
     * Android vibration pattern in milliseconds, alternating off and on and starting with a zero
     * delay: buzz 50, pause 50, buzz 250, pause 50, buzz 250, for 650 ms in all.
     */
    private static final long[] VIBRATE_PATTERN = {0, 50, 50, 250, 50, 250};

    /**
     * Ids given to NotificationManager; cancelNotification must be called with the same id a
     * notification was posted under.
     */
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 1040;
    public static final int LOGOUT_NOTIFICATION_ID = 2040;
    public static final int FAILED_MESSAGE_NOTIFICATION_ID = 3040;
    public static final int IN_CALL_NOTIFICATION_ID = 5040;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 6040;
    public static final int MISSED_CALL_NOTIFICATION_ID = 7040;

    public static final int ALL_UNREAD_MESSAGE_NOTIFICATION_ID = 4040;
    /**
     * Request codes keep PendingIntents for different purposes from replacing one another, since
     * the system matches a PendingIntent on request code plus intent.
     */
    public static final int NOTIFY_BROADCAST_CONTENT_REQUEST_ID = 2010;
    public static final int NOTIFY_BROADCAST_DELETE_REQUEST_ID = 2020;
    public static final int NOTIFY_REMINDER_REQUEST_ID = 2030;
    public static final int NOTIFY_BROADCAST_UNREAD_REQUEST_ID = 2040;

    public static final String EXTRA_EARLIEST_MESSAGE_ID = "earliest_message_id";
    /**
     * Aliases the same key as EXTRA_EARLIEST_MESSAGE_ID, so new-message and read intents both
     * carry their message id under "earliest_message_id".
     */
    public static final String EXTRA_READ_MESSAGE_ID = EXTRA_EARLIEST_MESSAGE_ID;
    public static final String EXTRA_REMINDER_TIMEOUT_MINUTES = "reminder_timeout_minutes";
    public static final String EXTRA_LOGOUT_REASON = "logout_reason";
    public static final String EXTRA_LAUNCH_CONVERSATION_ID = "launch_cnv_id";
    public static final String EXTRA_CONVERSATION_ID = "cnv_";

    public static final String ACTION_CONVERSATIONS_VIEW = "co.eldenor.android.messenger.main.intent.action.CONVERSATIONS_VIEW";
    public static final String ACTION_CONVERSATION_VIEW = "co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW";

    protected Context mContext;
    /**
     * The intent doWork dispatches; it stays null with the first two constructors, and doWork then
     * fails inside handleWork, which only logs the error.
     */
    private Intent mWork;

    public static final int LIGHTS_ON_MS = 3000;
    public static final int LIGHTS_OFF_MS = 3000;

    public NotifyWorker() {
    }

    public NotifyWorker(Context context) {
        mContext = context;
    }

    public NotifyWorker(Context context, Intent work) {
        mContext = context;
        mWork = work;
    }

    /**
     * Returns a copy, so callers cannot change the shared array that playNotificationVibration
     * hands to the Vibrator.
     */
    public static long[] getVibratePattern() {
        return Arrays.copyOf(VIBRATE_PATTERN, VIBRATE_PATTERN.length);
    }

    /**
     * Runs the whole dispatch at once on the calling thread; nothing here moves the work to
     * another thread.
     */
    public static void notifyUser(Context context, Intent work) {
        new NotifyWorker(context, work).doWork();
    }

    /**
     * The action ends in NOTIFY_NEW_MESSAGES, so doHandleIntent routes it to handleNewMessages,
     * which reads messageId as the start of the notified range.
     */
    public static Intent generateIntentNotifyNewMessagesIntent(String sdkUserId, long messageId) {
        Intent result = generateIntent(sdkUserId, "NOTIFY_NEW_MESSAGES");
        result.putExtra(EXTRA_EARLIEST_MESSAGE_ID, messageId);
        return result;
    }

    /**
     * Adds the user id under "sdk_user_id", the same key handleNotifyCall reads for its cleanup
     * sub-action.
     */
    public static Intent generateIntent(String sdkUserId, String action) {
        Intent result = generateIntent(action);
        result.putExtra("sdk_user_id", sdkUserId);
        return result;
    }

    @Override
    public void doWork() {
        handleWork();
    }

    /**
     * -1 means no conversation: it is returned for a null bundle, a missing key, and by getLong's
     * default.
     */
    public long extractConversationId(Bundle intentExtras) {
        if (intentExtras != null
                && intentExtras.containsKey(EXTRA_LAUNCH_CONVERSATION_ID)) {
            return intentExtras.getLong(EXTRA_LAUNCH_CONVERSATION_ID, -1);
        }
        return -1;
    }

    /**
     * Clears the new-message state and cancels the logout and failed-message notifications; call
     * notifications are left alone.
     */
    public void handleNotificationCancel(Bundle bundle) {
        final String sdkUserId = BundleUtils.extractSdkUserId(bundle);

        cancelNewUnreadMessagesNotification(sdkUserId);
        cancelNotification(LOGOUT_NOTIFICATION_ID);
        cancelNotification(FAILED_MESSAGE_NOTIFICATION_ID);

    }

    public void handleNotificationClick(Bundle bundle) {
    }

    public void handleLogoutNotification(Bundle bundle) {
    }

    public void handleMessageSendFailed(Bundle bundle) {
    }

    public void handleCleanUpInCallNotification(String sdkUserId) {
    }

    public void handleInCallNotification(Bundle bundle) {
    }

    public void createMissedCallNotification(Bundle bundle) {
    }

    public void cancelNotification(int notificationId) {
        final NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(notificationId);
    }

    public void doHandleMessagesNotification(String sdkUserId, long earliestMessageId, boolean isNotifyService) {
    }

    /**
     * With a blank user id the per-user prefs stay as they are, but the global flag, the
     * notification and the reminder are still cleared. Clearing the flag also makes a reminder
     * alarm that still fires cancel itself in handleReminderAlarm.
     */
    public void cancelNewUnreadMessagesNotification(String sdkUserId) {
        if (!StringUtils.isBlank(sdkUserId)) {
            NotificationPrefs.setNotifyingSinceMessage(EldeNorOrm.context(), sdkUserId, -1);
            NotificationPrefs.setNotifyingPrevLatestMessageId(EldeNorOrm.context(), sdkUserId, -1);
        }
        NotificationPrefs.setNotificationExists(EldeNorOrm.context(), false);
        cancelNotification(NEW_MESSAGE_NOTIFICATION_ID);
        cancelReminder();
    }

    /**
     * Builds a SQL selection over unread messages from sinceMessageId onward and returns null when
     * nothing matches. A blank callout override counts as "mute". Because the conversation level
     * is fixed to "none", the muted-conversation clause is always present. For example, with
     * override "dnd" the selection is "_id >= ? AND unread = 1 AND (callout_count > 0  OR
     * conversation_muted = -1 )", and with any other non-blank value only the muted clause is
     * used.
     */
    public NewMessagesNotificationDetails generateNewMessageDetails(String sdkUserId, long sinceMessageId, boolean includeMessageList) {
        final SdkContext sdkContext = getActiveUserContext();

        String alertLevel = EldeNorOrm.clientModelAccess().get(sdkUserId, sdkContext.getClientId())
                .getCalloutOverride();
        if (StringUtils.isBlank(alertLevel)) {
            alertLevel = "mute";
        }

        // group and conversation notification levels are fixed to "none"
        final String groupNotificationLevel = "none";
        final String convoNotificationLevel = "none";

        String calloutWhereClause = "";
        String groupMuteWhereClause = "";

        if (StringUtils.isBlank(alertLevel) || alertLevel.equals("mute")
                || alertLevel.equals("dnd")) {
            calloutWhereClause = "callout_count > 0 ";
        }

        if ("none".equals(convoNotificationLevel)) {
            groupMuteWhereClause = "conversation_muted = -1 ";
        } else if ("group".equals(groupNotificationLevel)) {
            groupMuteWhereClause = "conversation_muted = -1 AND "
                    + "member_count < 2";
        }

        // if we have callout and muting enabled, or if we have just one of them enabled then trigger notifications.
        // if neither callout nor group is enabled then return null so the caller skips notifications.
        final String selection;
        if (!StringUtils.isBlank(calloutWhereClause) && !StringUtils.isBlank(groupMuteWhereClause)) {
            selection = "_id >= ? AND unread = 1 AND "
                    + "(" + calloutWhereClause + " OR " + groupMuteWhereClause + ")";
        } else if (!StringUtils.isBlank(calloutWhereClause)) {
            selection = "_id >= ? AND unread = 1 AND "
                    + calloutWhereClause;
        } else if (!StringUtils.isBlank(groupMuteWhereClause)) {
            selection = "_id >= ? AND unread = 1 AND "
                    + groupMuteWhereClause;
        } else {
            // early exit, no notification handling needed since all levels intend to avoid notifications.
            return null;
        }

        // The only bind argument, filling the single "?" in the _id lower bound.
        final String[] args = {Long.toString(sinceMessageId)};
        final List<NotificationMessageView> notifyMessages = EldeNorOrm.notificationMessageViewAccess()
                .getAll(sdkUserId, null, selection, args, null, true);
        if (CollectionUtils.isEmpty(notifyMessages)) {
            return null;
        }
        return new NewMessagesNotificationDetails(notifyMessages, includeMessageList);
    }

    public Intent generateReceiverBroadcastIntent(Context context, String action, String sdkUserId) {
        return null;
    }

    public Intent generateLauncherIntent(Context context) {
        return null;
    }

    public Intent generateAnswerCallIntent(Context context, String action, String callId) {
        return null;
    }

    public Intent generateMainActivityIntent(Context context) {
        return null;
    }

    public Intent generateIncomingCallLauncherIntent(Context context) {
        return null;
    }

    public Intent generateNotifyWorkerBroadcastIntent(Context context, String action, String sdkUserId) {
        return null;
    }

    public Intent generateNotifyClickIntent(Context context, String sdkUserId) {
        return null;
    }

    public MediaPlayer playNotificationAudio(boolean bypassMute, boolean reminder) {
        final Uri alert;
        if (reminder) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Plays through the single PersistentMediaPlayer for the context and returns the player,
        // which the caller must pass to releaseMediaPlayer.
        final Context context = EldeNorOrm.context();
        final PersistentMediaPlayer mp = PersistentMediaPlayer.getInstance(context);
        return mp.playAlert(context, alert, bypassMute);
    }

    public void releaseMediaPlayer(MediaPlayer player) {
        // A null player is allowed, so handleReminderAlarm's finally block can call this when no
        // sound was played.
        if (player != null) {
            PersistentMediaPlayer.waitForMediaToFinish(player);
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // Already released once playback completed; release below does nothing then.
            }
            player.release();
        }
    }


    public void scheduleReminder(String sdkUserId, int timeoutMinutes) {
        // Zero or negative minutes, including the -1 default from
        // handleScheduleNotificationReminder, log a warning and cancel any pending reminder
        // instead of scheduling.
        if (timeoutMinutes < 1) {
            Log.w(TAG, "Unable to schedule reminder: timeoutMinutes arg had illegal value ("
                    + timeoutMinutes + ")");
            cancelReminder();
            return;
        }
        final Calendar calendar = Calendar.getInstance();
        // The first alarm fires one timeout from now; for example, 5 minutes gives a first alarm
        // in 5 minutes and then one every 300000 ms.
        calendar.add(Calendar.MINUTE, timeoutMinutes);

        // The long literals force long arithmetic; in int, 40000 minutes would come to 2400000000
        // ms and overflow.
        final long interval = timeoutMinutes * 60L * 1000L;

        Log.d(TAG, "Scheduling reminder intent to fire in " + timeoutMinutes + " minute(s)");

        // schedule a recurring alarm to fire starting when the reminder timeout runs out.
        final Context context = EldeNorOrm.context();
        final int reqCode = NOTIFY_REMINDER_REQUEST_ID;
        // FLAG_UPDATE_CURRENT together with the fixed request code replaces an earlier reminder
        // instead of adding a second one. FLAG_IMMUTABLE exists only from API 23, so it is added
        // only there.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        final Intent alert = generateNotifyWorkerBroadcastIntent(context, sdkUserId, "NOTIFY_REMINDER");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, alert, flags);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system shift delivery to batch alarms; RTC_WAKEUP wakes the
        // device when the alarm is due.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    public SdkContext getActiveUserContext() {
        return WorkerFactory.getInstance().getActiveUserContext();
    }

    public void handleIncomingCallNotification(Bundle bundle) {

    }

    public void addDisplayNameToBundle(SdkContext sdkContext, Bundle bundle) {
        // Bundle.getLong returns 0 when "EXTRAS_CALL_ID" is absent, so the lookup then runs with
        // call id 0.
        final Long callId = bundle.getLong("EXTRAS_CALL_ID");
        final String displayName = getConversationSubject(sdkContext, callId);
        bundle.putString("EXTRAS_DISPLAY_NAME", displayName);
    }

    /**
     * Any exception from a handler, including a null mWork, is caught and logged here, so nothing
     * propagates to the caller. A blank action is skipped without a log.
     */
    private void handleWork() {
        try {
            final String action = mWork.getAction();
            if (!StringUtils.isBlank(action)) {
                doHandleIntent(mWork, action);
                Log.v(TAG, "NotifyService running with action: " + mWork.getAction());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception caught during notify service handler", ex);
        }
    }

    /**
     * Matching on suffixes lets an action carry any prefix, such as the "<package>.intent." prefix
     * added by generateIntent. No suffix here is the tail of another, so the order of the checks
     * does not change the result.
     */
    private void doHandleIntent(Intent intent, String action) {

        if (action.endsWith("NOTIFY_CLICK")) {
            handleNotificationClick(intent.getExtras());

        } else if (action.endsWith("NOTIFY_CANCEL")) {
            handleNotificationCancel(intent.getExtras());

        } else if (action.endsWith("NOTIFY_REMINDER")) {
            handleReminderAlarm(BundleUtils.extractSdkContext(intent.getExtras()));

        } else if (action.endsWith("NOTIFY_LOGOUT")) {
            handleLogoutNotification(intent.getExtras());

        } else if (action.endsWith("NOTIFY_MESSAGE_SEND_FAILED")) {
            handleMessageSendFailed(intent.getExtras());

        } else if (action.endsWith("NOTIFY_NEW_MESSAGES")) {
            handleNewMessages(intent.getExtras());

        } else if (action.endsWith("NOTIFY_MESSAGE_READ")) {
            handleReadMessages(intent.getExtras());

        } else if (action.endsWith("NOTIFY_SCHEDULE_REMINDER")) {
            handleScheduleNotificationReminder(intent.getExtras());

        } else if (action.endsWith("NOTIFY_CALL")) {
            handleNotifyCall(intent);

        } else if (action.endsWith("INCOMING_CALL_NOTIFICATION_CANCELED")) {
            handleIncomingCallNotificationCanceled(intent.getExtras());
        } else {
            Log.w(TAG, "NotifyService encountered unknown action: " + action);
        }
    }

    private void handleIncomingCallNotificationCanceled(Bundle bundle) {
        if (bundle != null) {
            // A missing id comes back as 0 from getLong, so both the notification and the ringtone
            // are cancelled for call 0.
            final Long callId = bundle.getLong("EXTRAS_CALL_ID");
            IncomingCallNotification.cancelNotification(callId);

            final TelecomHelper telecomHelper = TelecomHelper.getInstance();
            telecomHelper.telecomCancelRingtone(callId);
        }
    }

    public static NotificationManager getNotificationManager() {
        final Context context = EldeNorOrm.context();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * For example, "NOTIFY_CANCEL" becomes NotifyService's package name followed by
     * ".intent.NOTIFY_CANCEL".
     */
    private static Intent generateIntent(String action) {
        final Intent broadcast = new Intent();

        // We expect the action to follow the form "<something><dot>suffix"
        broadcast.setAction(NotifyService.class.getPackage().getName() + ".intent." + action);
        return broadcast;

    }

    private boolean remindersEnabled(Context context, SdkContext sdkContext) {
        // A stored reminder value of -1 is the marker for reminders being off.
        return (NotificationPrefs.getNotifyReminder(context, sdkContext.getUserId()) != -1);
    }

    private void handleReminderAlarm(SdkContext sdkContext) {
        final Context context = EldeNorOrm.context();
        // Each time the repeating alarm fires, it stops itself if there is no user, no
        // notification is showing, or reminders are off.
        if (sdkContext == null || !NotificationPrefs.getNotificationExists(context) || !remindersEnabled(context, sdkContext)) {
            cancelReminder();
            return;
        }

        MediaPlayer mp = null;
        try {
            final String sdkUserId = sdkContext.getUserId();
            final boolean sound = NotificationPrefs.getNotifyWithSound(context, sdkUserId);
            final boolean bypassMute = NotificationPrefs.getNotifyForceAudio(context, sdkUserId);
            final boolean vibrate = NotificationPrefs.getNotifyWithVibrate(context, sdkUserId);
            mp = playNotificationReminder(sound, bypassMute, vibrate);
        } finally {
            // Releases the player even if a pref lookup or playback throws; mp stays null when no
            // sound was played.
            releaseMediaPlayer(mp);
        }
    }

    private void handleReadMessages(Bundle bundle) {
        final String sdkUserId = BundleUtils.extractSdkUserId(bundle);
        if (shouldNotifyUser(sdkUserId)) {
            final long readMessageId = BundleUtils.extractLongExtra(bundle, EXTRA_READ_MESSAGE_ID, -1);
            final long oldestUnreadMessageId = NotificationPrefs.getNotifyingSinceMessage(EldeNorOrm.context(), sdkUserId);
            // Example with the notified range starting at 100: a read id of 90 changes nothing,
            // while a read id of 120, or of -1, re-evaluates the notification from 100 with
            // isNotifyService false.
            if (readMessageId != -1 && oldestUnreadMessageId != -1 && (readMessageId < oldestUnreadMessageId)) {
                // read message is older than the notified range, nothing to update.
            } else if (oldestUnreadMessageId != -1) {
                doHandleMessagesNotification(sdkUserId, oldestUnreadMessageId, false);
            }
        }

        // The badge is refreshed whether or not the user is notified.
        final BadgeWorker badgeWorker = WorkerFactory.getInstance().createBadgeWorker();
        badgeWorker.doWork();
    }

    private void handleNewMessages(Bundle bundle) {
        final String sdkUserId = BundleUtils.extractSdkUserId(bundle);
        if (shouldNotifyUser(sdkUserId)) {
            final long earliestMessageId = BundleUtils.extractLongExtra(bundle, EXTRA_EARLIEST_MESSAGE_ID, -1);
            final long notifySinceId = updateNotifyingSinceMessageId(sdkUserId, earliestMessageId);

            if (notifySinceId != -1) {
                // isNotifyService is true only when the intent carried an explicit earliest id.
                final boolean isNotifyService = earliestMessageId != -1;
                doHandleMessagesNotification(sdkUserId, notifySinceId, isNotifyService);
            }
        }

        final BadgeWorker badgeWorker = WorkerFactory.getInstance().createBadgeWorker();
        badgeWorker.doWork();
    }

    public boolean shouldNotifyUser(String sdkUserId) {
        return false;
    }

    /**
     * Only sets the start of the range when none is stored, so it stays at the oldest unread
     * message. Example: stored -1 and earliest 200 stores and returns 200; stored 150 and earliest
     * 200 returns 150; earliest -1 returns the stored value, and if that is -1 the caller skips
     * notifying.
     */
    private long updateNotifyingSinceMessageId(String sdkUserId, long earliestMessageId) {
        long notifySinceId = NotificationPrefs.getNotifyingSinceMessage(EldeNorOrm.context(), sdkUserId);
        if (earliestMessageId == -1) {
            return notifySinceId;
        }

        if (notifySinceId == -1) {
            NotificationPrefs.setNotifyingSinceMessage(EldeNorOrm.context(), sdkUserId, earliestMessageId);
            notifySinceId = earliestMessageId;
        }
        return notifySinceId;
    }

    public void updateAllUnreadsNotification(String sdkUserId) {
    }

    private void handleNotifyCall(Intent intent) {
        // Sub-actions are compared as exact strings; an unknown or missing value does nothing.
        final String notifyCallAction = intent.getStringExtra("NOTIFY_CALL_ACTION");
        final Bundle bundle = intent.getExtras();
        if ("END_CALL".equals(notifyCallAction)) {
            handleNotifyCallEnded(bundle);

        } else if ("INCOMING_CALL".equals(notifyCallAction)) {
            handleIncomingCallNotification(bundle);

        } else if ("CANCEL_NOTIFY_INCOMING_CALL".equals(notifyCallAction)) {
            // getExtras() can return null for an intent without extras; the exception that follows
            // is caught and logged in handleWork.
            final Long callId = bundle.getLong("EXTRAS_CALL_ID");
            cancelIncomingCallNotification(callId);

        } else if ("REJECT_CAL".equals(notifyCallAction)) {
            handleRejectCallNotification(bundle);

        } else if ("CLEAN_UP_IN_CALL_NOTIFICATIONS".equals(notifyCallAction)) {
            final String sdkUserId = intent.getStringExtra("sdk_user_id");
            handleCleanUpInCallNotification(sdkUserId);
        }
    }

    /**
     * Uses the factory's active user rather than one from the bundle, and does nothing if either
     * the user or the bundle is missing.
     */
    private void handleNotifyCallEnded(Bundle bundle) {
        final WorkerFactory workerFactory = WorkerFactory.getInstance();
        final SdkContext sdkContext = workerFactory.getActiveUserContext();

        if (sdkContext != null && bundle != null) {
            SdkServiceLauncher.startConferenceCallWork(mContext, sdkContext.getUserId(), "ACTION_END_CALL", bundle);
        }
    }

    private void handleRejectCallNotification(Bundle bundle) {
        final SdkContext sdkContext = BundleUtils.extractSdkContext(bundle);

        // The incoming notification and ringtone are cancelled even when no user context can be
        // taken from the bundle; only passing on the rejection needs one.
        final Long callId = bundle.getLong("EXTRAS_CALL_ID");
        cancelIncomingCallNotification(callId);

        if (sdkContext != null) {
            SdkServiceLauncher.startConferenceCallWork(mContext, sdkContext.getUserId(), "ACTION_REJECT_CALL", bundle);
        }
    }

    private MediaPlayer playNotificationReminder(boolean sound, boolean bypassMute, boolean vibrate) {
        MediaPlayer mp = null;
        // Forced audio plays even when sound is off: sound false with bypassMute true still plays.
        if (sound || bypassMute) {
            mp = playNotificationAudio(bypassMute, true);
        }

        if (vibrate) {
            playNotificationVibration();
        }
        return mp;
    }

    private void playNotificationVibration() {
        final Vibrator vibrator = (Vibrator) EldeNorOrm.context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        }
    }

    private void handleScheduleNotificationReminder(Bundle bundle) {
        final String sdkUserId = BundleUtils.extractSdkUserId(bundle);
        // A missing timeout defaults to -1, which scheduleReminder rejects and answers by
        // cancelling any pending reminder.
        final int timeoutMinutes = BundleUtils.extractIntExtra(bundle, EXTRA_REMINDER_TIMEOUT_MINUTES, -1);
        scheduleReminder(sdkUserId, timeoutMinutes);
    }

    /**
     * Falls back to the fixed subject "Conference Call" when the call has no conversation.
     */
    private String getConversationSubject(SdkContext sdkContext, Long callId) {
        final BaseEntityAccess<ConferenceCallModel> conferenceCallAccess = EldeNorOrm.conferenceCallModelAccess();
        final BaseApiEntityAccess<ConversationModel, co.eldenor.client.api.ApiConversation> conversationAccess = EldeNorOrm.conversationModelAccess();
        final ApiConferenceCall conferenceCallModel = conferenceCallAccess.get(sdkContext.getUserId(), callId);

        if (conferenceCallModel.getConversation() != null) {
            ConversationModel conversationModel = conversationAccess.get(sdkContext.getUserId(), conferenceCallModel.getConversation().getId());
            return conversationModel.getSubject();
        } else {
            return "Conference Call";
        }
    }

    /**
     * Stops only the incoming-call notification and ringtone; the in-call notification and telecom
     * connection are left, unlike in cleanupCallNotifications.
     */
    public void cancelIncomingCallNotification(Long callId) {
        IncomingCallNotification.cancelNotification(callId);
        final TelecomHelper telecomHelper = TelecomHelper.getInstance();
        telecomHelper.telecomCancelRingtone(callId);
    }

    /**
     * Full teardown for a call: both call notifications, the ringtone and the telecom connection.
     */
    public static void cleanupCallNotifications(Long callId) {
        IncomingCallNotification.cancelNotification(callId);
        InCallNotification.cancelNotification(callId);

        final TelecomHelper helper = TelecomHelper.getInstance();
        helper.telecomCancelRingtone(callId);
        helper.telecomDisconnectConnection(callId);
    }

    /**
     * Same teardown, but the incoming-call notification is cancelled with the user id as well.
     */
    public static void cleanupCallNotifications(String sdkUserId, Long callId) {
        IncomingCallNotification.cancelNotification(sdkUserId, callId);
        InCallNotification.cancelNotification(callId);

        final TelecomHelper helper = TelecomHelper.getInstance();
        helper.telecomCancelRingtone(callId);
        helper.telecomDisconnectConnection(callId);
    }

    /**
     * Sets a one-shot alarm that broadcasts the "CLEAN_UP_IN_CALL_NOTIFICATIONS" call sub-action.
     * It returns without scheduling if AlarmManager is unavailable, and because it uses a fixed
     * request code with FLAG_UPDATE_CURRENT, calling it again replaces the pending alarm.
     */
    public static void startAlarmToCleanUpInCallNotifications(Context context, String sdkUserId) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        final int reqCode = CallConstants.PENDING_INTENT_NOTIFY_CLEAN_UP_REQUEST_CODE;
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // intent that will asynchronously clean up the notification
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode,
                NotifyServiceLauncher.generateNotifyCallIntent(sdkUserId, "CLEAN_UP_IN_CALL_NOTIFICATIONS", null), flags);

        int secondsFromNow = 15;
        final Calendar calendar = Calendar.getInstance();
        // 15 seconds becomes 15000 ms added to the current time.
        calendar.setTimeInMillis(System.currentTimeMillis() + (secondsFromNow * 1000));

        // make a single-shot alarm
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void cancelReminder() {
        final Context context = EldeNorOrm.context();
        // Built with a null user id; PendingIntent matching ignores extras, so a reminder
        // scheduled with a user id still matches if the other intent fields agree.
        final Intent nextIntent = generateNotifyWorkerBroadcastIntent(context, null, "NOTIFY_REMINDER");
        final int reqCode = NOTIFY_REMINDER_REQUEST_ID;
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so cancel only runs
        // when a reminder is pending.
        final int flags = PendingIntent.FLAG_NO_CREATE
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, nextIntent, flags);
        if (pendingIntent != null) {
            pendingIntent.cancel();
            Log.d(TAG, "Reminder intent cancelled");
        }
    }
}
