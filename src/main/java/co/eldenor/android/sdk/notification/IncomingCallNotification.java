/*
 * Builds, posts and tracks the heads-up notification for a ringing call, with Reject and Accept
 * buttons, a full-screen intent and a delete intent. build must run before display: build stores
 * the details and the built notification, and display reads both, starts the details' missed-call
 * timer and posts under an id derived from the call id. A static map from notification id to
 * details is shared by all instances, so the static cancel methods can find a call's timer, stop
 * it and drop the entry, and isThereNotification can report whether any entry remains.
 * Notification ids and PendingIntent request codes are base constants plus the call id, so each
 * call gets its own.
 */
package co.eldenor.android.sdk.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import co.eldenor.android.sdk.constants.CallConstants;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;
import co.eldenor.android.sdk.tasks.NotifyMissedCallTask;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IncomingCallNotification extends AbstractNotification<IncomingCallNotificationDetails> {

    private static final String TAG = IncomingCallNotification.class.getSimpleName();
    /**
     * Shared across instances and keyed by notification id (base plus call id); build adds an
     * entry and only the cancel methods remove one, so a call that is built but never cancelled
     * stays listed.
     */
    private static Map<Integer, IncomingCallNotificationDetails> sNotificationMap = new HashMap<>();

    private final Context mContext;
    private final String mSdkUserId;
    /**
     * Set by build and read by displayNotification; it holds only the most recent call built on
     * this instance.
     */
    private IncomingCallNotificationDetails mDetails;
    private int mIconReject;
    private int mIconAccept;

    public IncomingCallNotification(Context context, String sdkUserId, int iconSmall, Bitmap iconLarge,
                                    int iconReject, int iconAccept, int notificationledColor) {
        super(iconSmall, iconLarge, notificationledColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
        this.mIconReject = iconReject;
        this.mIconAccept = iconAccept;
    }

    @Override
    public void build(IncomingCallNotificationDetails details) {
        this.mDetails = details;
        String title = "Incoming call from " + details.getDisplayName();
        String subjectInfo = "Subject: " + details.getConversationName();

        PendingIntent intent = generateContentIntent(details);

        // The notice stays ongoing, is not auto-cancelled, uses maximum priority and is removed by
        // the system after INCOMING_CALL_TIMEOUT_MILLISEC; the delete intent reports a user
        // dismissal.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelId())
                .setSmallIcon( getIconSmall()  )
                .setLargeIcon( getIconLarge()  )
                .setContentTitle(title)
                .setStyle( new NotificationCompat.BigTextStyle().bigText("Tap here to go back to app"))
                .setContentText(subjectInfo)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subjectInfo))
                .setTimeoutAfter(CallConstants.INCOMING_CALL_TIMEOUT_MILLISEC)
                .setAutoCancel(false)
				.setOnlyAlertOnce(false)
                .setOngoing(true)
                .setDeleteIntent(getDeleteIntent(details))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The content intent doubles as the full-screen intent, so an idle or locked device can
        // open the incoming-call screen directly; true marks it as high priority.
        builder.setFullScreenIntent(intent, true);
        setButtons(builder, details);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        
        setNotification(builder.build());

        // The long call id is narrowed to int before the base is added, so only its low 32 bits
        // count; e.g. call id 7 gives INCOMING_CALL_NOTIFICATION_ID + 7, the same id display and
        // the cancel methods compute.
        int notificationId = buildNotificationId((int) details.getCallId().longValue());

        // Registering here, before display, lets the cancel methods find the details even if the
        // notice was never posted; a second build for the same call replaces the earlier entry.
        sNotificationMap.put( notificationId, details );

    }

    @Override
    public void display() {
        displayNotification();
    }

    /**
     * Starts the timer of the details stored under this id; if a cancel removed the entry between
     * build and display, nothing starts.
     */
    private void startMissedCallTimeout(int notificationID) {
        if (sNotificationMap.containsKey(notificationID)) {
            IncomingCallNotificationDetails details = sNotificationMap.get(notificationID);
            details.startObserver();
        }
    }

    /**
     * Broadcast sent when the user dismisses the notice, telling the receiver which SDK user and
     * call were dropped through the sdk_user_id and EXTRAS_CALL_ID extras.
     */
    private PendingIntent getDeleteIntent(IncomingCallNotificationDetails details) {

        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateReceiverBroadcastIntent(mContext,
                                                                mSdkUserId,
                                                                "INCOMING_CALL_NOTIFICATION_CANCELED");
        Bundle extras = new Bundle();
        extras.putString("sdk_user_id", mSdkUserId);
        extras.putLong("EXTRAS_CALL_ID", details.getCallId());
        intent.putExtras(extras);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but swaps in these extras;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check, which the other
        // PendingIntent builders repeat.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the call's notification id, so each incoming call keeps its own
        // delete PendingIntent carrying its own call id.
        return PendingIntent.getBroadcast( mContext, buildNotificationId((int) details.getCallId().longValue()),
                intent, flags);

    }

    /**
     * True while any call built here has not been cancelled through this class, whether or not its
     * notice is still on screen.
     */
    public static boolean isThereNotification() {
        return !sNotificationMap.isEmpty();
    }

    /**
     * Packs everything the in-app incoming-call screen needs, including the
     * ACTION_INCOMING_CALL_NOTIFY_IN_APP marker, into the content intent.
     */
    private void addExtras(IncomingCallNotificationDetails details, Intent intent) {
        Bundle extras = new Bundle();
        extras.putString("sdk_user_id", mSdkUserId);
        extras.putBoolean("ACTION_INCOMING_CALL_NOTIFY_IN_APP", true);
        extras.putString("EXTRAS_CONVERSATION_NAME", details.getConversationName());
        extras.putString("EXTRAS_DISPLAY_NAME", details.getDisplayName());
        extras.putString("EXTRAS_CONFERENCE_USER_ID", details.getConferenceUserId());
        extras.putLong("EXTRAS_USER_ID", details.getUserId());
        extras.putLong("EXTRAS_CALL_ID", details.getCallId());
        intent.putExtras(extras);
    }

    /**
     * Removes the call's notice and stops its timer without reporting a missed call; the call id
     * must not be null. Without a NotificationManager nothing happens, not even removal from the
     * map.
     */
    public static void cancelNotification(Long callId) {

        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        if (mNotifyMgr != null) {
            int notificationId = buildNotificationId((int) callId.longValue());
            mNotifyMgr.cancel(notificationId);
            if (sNotificationMap.containsKey(notificationId)) {
                IncomingCallNotificationDetails details = sNotificationMap.get(notificationId);
                // Stopping the timer keeps its completion callback from later reporting this call
                // as missed.
                details.stopTimeout();
            }
            sNotificationMap.remove(notificationId);
        }
    }

    /**
     * Treats the call as missed: if its details are still registered, the timer is stopped first
     * so it cannot report the call a second time, a missed-call task gets the details' bundle, and
     * then the notice is removed. A null call id does nothing.
     */
    public static void cancelNotification(String sdkUserId, Long callId) {
        if (callId != null) {
            int notificationId = buildNotificationId((int) callId.longValue());
            IncomingCallNotificationDetails details = sNotificationMap.get(notificationId);
            if( details != null ) {
                details.stopTimeout();
                NotifyMissedCallTask task = new NotifyMissedCallTask(sdkUserId);
                task.execute(details.toBundle());
            }

            // The timer is already stopped here, so the stopTimeout inside this call finds no
            // operation and does nothing.
            cancelNotification(callId);
        }
    }

    /**
     * Cancels every tracked call without reporting any as missed; the map is cleared even when the
     * NotificationManager is unavailable, unlike the single-call cancel.
     */
    public static void cancelAllNotifications() {
        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        if (mNotifyMgr != null) {

            if( !sNotificationMap.isEmpty() ) {
                Set<Integer> set = sNotificationMap.keySet();
                // keys are already notification ids
                for (Integer i : set) {
                    IncomingCallNotificationDetails details = sNotificationMap.get(i);
                    if (details != null) {
                        details.stopTimeout();
                    }
                    mNotifyMgr.cancel(i);
                }
            }
        }
        sNotificationMap.clear();
    }

    private void displayNotification() {
        int notificationId = buildNotificationId((int) mDetails.getCallId().longValue());
        // The timer starts only when the notice is actually posted, so the missed-call countdown
        // begins when the call starts showing.
        startMissedCallTimeout(notificationId);

        Notification notification = getNotification();
        // FLAG_INSISTENT repeats the alert sound until the notice is cancelled or the notification
        // shade is opened, and FLAG_NO_CLEAR keeps Clear All from removing it.
        notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;
        NotificationManager manager = getNotificationManager(mContext);
        manager.notify(notificationId, notification);
    }

    private void setButtons(NotificationCompat.Builder builder, IncomingCallNotificationDetails details) {

        // Both buttons share one extras bundle holding only the conference user id and the call
        // id.
        Bundle extras = createExtrasForCall( details );
        PendingIntent rejectIntent = getRejectCallPendingIntent(mContext,mSdkUserId, extras);
        PendingIntent acceptIntent = getAcceptCallPendingIntent(mContext,mSdkUserId, extras);

        builder.addAction(mIconReject,"Reject", rejectIntent)
               .addAction(mIconAccept,"Accept", acceptIntent);
    }

    /**
     * Reject goes out as a broadcast built by NotifyServiceLauncher with the REJECT_CAL action
     * name rather than opening an activity.
     */
    private static PendingIntent getRejectCallPendingIntent( Context context, String sdkUserId, Bundle extras) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request codes 1001 and 1002 are offset by the call id, so the answer and reject
        // buttons of each call keep that call's extras.
        return PendingIntent.getBroadcast( context,
                                        CallConstants.PENDING_INTENT_REJECT_CALL_REQUEST_CODE + (int) extras.getLong("EXTRAS_CALL_ID"),
                                            NotifyServiceLauncher.generateNotifyCallIntent(sdkUserId,
                                                                                            "REJECT_CAL",
                                                                                            extras),flags);
    }

    /**
     * Accept opens an activity through an ACTION_ANSWER intent from the notify worker, with the
     * call extras attached.
     */
    private static PendingIntent getAcceptCallPendingIntent( Context context, String sdkUserId, Bundle extras) {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateAnswerCallIntent(
                                                                            context,
                                                        sdkUserId,
                                                                            android.content.Intent.ACTION_ANSWER
                );

        intent.putExtras( extras );
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity( context,
                CallConstants.PENDING_INTENT_ACCEPT_CALL_REQUEST_CODE + (int) extras.getLong("EXTRAS_CALL_ID"),
                intent, flags );
    }

    private Bundle createExtrasForCall( IncomingCallNotificationDetails details ) {
        Bundle extras = new Bundle();
        extras.putString("EXTRAS_CONFERENCE_USER_ID", details.getConferenceUserId());
        extras.putLong("EXTRAS_CALL_ID", details.getCallId());
        return extras;
    }

    private long[] getVibrationPattern() {
        long pattern[] = new long[30];
        for (int i = 0; i < 15; i++) {
            pattern[i] = 2000; // gap
        }
        return pattern;
    }

    /**
     * Serves both as the tap target and as the full-screen launch; its request code is the
     * notification id, so each call keeps a distinct PendingIntent with its own extras.
     */
    private PendingIntent generateContentIntent(IncomingCallNotificationDetails details) {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker(null).generateIncomingCallLauncherIntent(mContext);
        addExtras(details, intent);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mContext, buildNotificationId((int) details.getCallId().longValue()), intent, flags);
    }

    /**
     * Every incoming-call notification id and the delete and content request codes come from here,
     * so the cancel methods compute the same id that build used.
     */
    private static int buildNotificationId(int callId) {
        return NotifyWorker.INCOMING_CALL_NOTIFICATION_ID + callId;
    }

    @Override
    public String getNotificationChannelId() {
        // Must match a channel the app has created for Android 8 and later, or the notice is not
        // shown there.
        return "incoming_calls_notification_id";
    }
}
