package co.eldenor.android.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import co.eldenor.android.sdk.service.NotifyServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Ongoing notification for a call the user is in, with a hang-up button; tapping it brings the app
 * back to the front. The static id set tracks shown notifications so one call gets only one and
 * the static cancel calls can clear them.
 */
public class InCallNotification extends AbstractNotification<InCallNotificationDetails> {

    /**
     * Unsynchronized, so calls are expected to come from one thread.
     */
    private static Set<Integer> sNotificationIds = new HashSet<Integer>();

    private final Context mContext;
    private final String mSdkUserId;
    private final int mIconEndCall;
    private InCallNotificationDetails mDetails;

    public InCallNotification(Context context, String sdkUserId, int iconSmall, Bitmap iconLarge,
                              int iconEndCall, int ledColor) {
        super(iconSmall, iconLarge, ledColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
        this.mIconEndCall = iconEndCall;
    }

    @Override
    public void build(InCallNotificationDetails details) {
        this.mDetails = details;
        int notificationId = getNotificationId(details.getCallId());

        String text = StringUtils.isBlank(details.getConversationName()) ? "Tap here to go back to the call"
                : "Conversation: " + details.getConversationName();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelId())
                .setSmallIcon(getIconSmall())
                .setLargeIcon(getIconLarge())
                .setContentTitle("Call in progress")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(generateContentIntent())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .addAction(mIconEndCall, "Hang up", generateEndCallIntent(details, notificationId));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        setNotification(builder.build());
    }

    @Override
    public void display() {
        int id = getNotificationId(mDetails.getCallId());
        // A call that already has a notification showing is not posted again.
        if (!sNotificationIds.contains(id)) {
            sNotificationIds.add(id);
            getNotificationManager(mContext).notify(id, getNotification());
        }
    }

    /**
     * Nothing happens for a null call id or without a notification manager.
     */
    public static void cancelNotification(Long callId) {
        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        if (callId != null && mNotifyMgr != null) {
            int notificationId = getNotificationId(callId);
            mNotifyMgr.cancel(notificationId);
            sNotificationIds.remove(notificationId);
        }
    }

    public static void cancelAllNotifications() {
        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        if (mNotifyMgr != null) {
            for (Integer i : sNotificationIds) {
                mNotifyMgr.cancel(i);
            }
        }
        sNotificationIds.clear();
    }

    /**
     * True while the call's id is in the tracked set.
     */
    public static boolean isNotificationShowing(long callId) {
        return sNotificationIds.contains(getNotificationId(callId));
    }

    private PendingIntent generateContentIntent() {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateMainActivityIntent(mContext);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mContext, NotifyWorker.IN_CALL_NOTIFICATION_ID, intent, flags);
    }

    /**
     * Broadcasts END_CALL to the notify worker with this call's ids. The notification id is the
     * request code, so each call's button keeps its own extras.
     */
    private PendingIntent generateEndCallIntent(InCallNotificationDetails details, int notificationId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRAS_CONFERENCE_USER_ID", details.getConferenceUserId());
        extras.putLong("EXTRAS_CALL_ID", details.getCallId());
        Intent intent = NotifyServiceLauncher.generateNotifyCallIntent(mSdkUserId, "END_CALL", extras);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mContext, notificationId, intent, flags);
    }

    private static int getNotificationId(long callId) {
        // Example: call id 12 gives 5052; the id is truncated to int, so large call ids can
        // collide.
        return NotifyWorker.IN_CALL_NOTIFICATION_ID + (int) callId;
    }

    @Override
    public String getNotificationChannelId() {
        return NotificationChannelConstants.IN_CALL_NOTIFICATION_CHANNEL_ID;
    }
}
