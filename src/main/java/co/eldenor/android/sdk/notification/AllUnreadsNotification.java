/*
 * Builds the unread-count summary from the details, storing the count alongside the built
 * notification, then posts or removes it based on that stored count. build must run before
 * display, because display reads both the count and the notification that build set. Tapping the
 * notification opens the conversations view through the notify worker's click intent for this SDK
 * user.
 */
package co.eldenor.android.sdk.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 * Quiet summary of the user's total unread messages on the low-importance all-unreads channel,
 * whose badge carries the count. Posted under the fixed id 4040; a count of 0 removes it.
 */
public class AllUnreadsNotification extends AbstractNotification<AllUnreadNotificationDetails> {

    private final Context mContext;
    private final String mSdkUserId;
    /**
     * Written only by build; while it is still the default 0, display cancels instead of posting.
     */
    private long mUnreadCount;

    public AllUnreadsNotification(Context context, String sdkUserId, int iconSmall, Bitmap iconLarge, int ledColor) {
        super(iconSmall, iconLarge, ledColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
    }

    @Override
    public void build(AllUnreadNotificationDetails details) {
        mUnreadCount = details.getUnreadCount();
        // Example: 1 gives "1 unread message", 5 gives "5 unread messages".
        String title = mUnreadCount == 1 ? "1 unread message" : mUnreadCount + " unread messages";

        // setNumber clamps the long count to int, so a count above Integer.MAX_VALUE shows as
        // 2147483647; setOnlyAlertOnce keeps repeated updates from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelId())
                .setSmallIcon(getIconSmall())
                .setLargeIcon(getIconLarge())
                .setContentTitle(title)
                .setContentText("Tap here to see your conversations")
                .setContentIntent(generateContentIntent())
                .setNumber((int) Math.min(mUnreadCount, Integer.MAX_VALUE))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        setNotification(builder.build());
    }

    @Override
    public void display() {
        if (mUnreadCount > 0) {
            // Posting under the same id replaces any earlier summary rather than adding a second
            // one.
            getNotificationManager(mContext).notify(NotifyWorker.ALL_UNREAD_MESSAGE_NOTIFICATION_ID, getNotification());
        } else {
            // A negative count is also cancelled here, not only 0.
            getNotificationManager(mContext).cancel(NotifyWorker.ALL_UNREAD_MESSAGE_NOTIFICATION_ID);
        }
    }

    private PendingIntent generateContentIntent() {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateNotifyClickIntent(mContext, mSdkUserId);
        intent.setAction(NotifyWorker.ACTION_CONVERSATIONS_VIEW);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code; FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The fixed request code means each rebuild reuses one PendingIntent.
        return PendingIntent.getActivity(mContext, NotifyWorker.NOTIFY_BROADCAST_UNREAD_REQUEST_ID, intent, flags);
    }

    @Override
    public String getNotificationChannelId() {
        return NotificationChannelConstants.ALL_UNREADS_NOTIFICATION_CHANNEL_ID;
    }
}
