/*
 * Posts a generic "Message Send Failed" notice; tapping it opens the conversation view for the
 * failed message's conversation, with its parent activities stacked beneath. build must precede
 * display, which posts under one fixed id, so a new failure replaces the previous notice.
 */
package co.eldenor.android.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class MessageSendFailedNotification extends AbstractNotification<MessageSendFailedNotificationDetails> {

    private final Context mContext;
    private final String mSdkUserId;

    public MessageSendFailedNotification(  Context context,
                                           String sdkUserId,
                                           int notifySmallIcon, Bitmap largeNotificationIcon, int notificationLedColor

    ) {
        super(notifySmallIcon, largeNotificationIcon, notificationLedColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
    }

    @Override
    public void build(MessageSendFailedNotificationDetails details) {

        PendingIntent intent = generateContentIntent(details);
        setNotification(
        new NotificationCompat.Builder(mContext, getNotificationChannelId() )
                .setSmallIcon( getIconSmall())
                .setLargeIcon( getIconLarge() )
                .setContentTitle("EldeNor")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle( new NotificationCompat.BigTextStyle().bigText("Message Send Failed"))
                .setContentText("Message Send Failed")
                .setContentIntent(intent)
                .build()
        );
    }

    @Override
    public void display() {
        NotificationManager manager = getNotificationManager(mContext);
        manager.notify(NotifyWorker.FAILED_MESSAGE_NOTIFICATION_ID, getNotification());

    }

    private PendingIntent generateContentIntent(MessageSendFailedNotificationDetails details) {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateNotifyClickIntent(mContext, mSdkUserId );
        intent.setAction( "co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW" );

        Long conversationId = details.getConversationId();
        // The conversation extra is added only when the id is known; otherwise the intent carries
        // no cnv_ extra.
        if (conversationId != null) {
            intent.putExtra("cnv_", conversationId);
        }

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // addNextIntentWithParentStack puts the target's declared parent activities beneath it, so
        // Back walks up through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous failure's PendingIntent,
        // in step with the single fixed notification id.
        return stackBuilder.getPendingIntent(0,flags);
    }

    @Override
    public String getNotificationChannelId() {
        return "message_send_failed_notification_id";
    }
}
