/*
 * Builds and posts the new-messages notification for one SDK user from a
 * NewMessagesNotificationDetails summary. build() must run before display(). build() assembles the
 * title, short text and expanded text from the details, attaches a tap intent to the conversation
 * view and a delete broadcast, applies the user's light, sound and vibration preferences, and
 * stores the result with setNotification. display() posts that stored notification under a fixed
 * id and records in NotificationPrefs that one is showing.
 */
package co.eldenor.android.sdk.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.Set;

public class NewMessagesNotification extends AbstractNotification<NewMessagesNotificationDetails>
{

    private static final String TAG = NewMessagesNotification.class.getName();

    private final Context mContext;

    private final String mSdkUserId;    // the active sdk user id

    public NewMessagesNotification(Context context, String sdkUserId, int iconSmallRes, Bitmap iconLarge, int ledColor)
    {
        super(iconSmallRes, iconLarge,  ledColor);
        mContext = context;
        mSdkUserId = sdkUserId;
    }

    @Override
    public void build(NewMessagesNotificationDetails details)
    {
        // FLAG_IMMUTABLE exists only from API 23, so it is added only on those versions; the same
        // variable then gains FLAG_CANCEL_CURRENT for the delete intent.
        int pendingFlags = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentPendingIntent = generateContentIntent(details);

        Intent notifyCancelIntent = WorkerFactory.getInstance().createNotifyWorker()
                .generateNotifyWorkerBroadcastIntent(mContext, mSdkUserId, "NOTIFY_CANCEL");
        // FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same request code,
        // rather than reusing it with its old extras.
        pendingFlags |= PendingIntent.FLAG_CANCEL_CURRENT;
        // Dismissing the notification broadcasts NOTIFY_CANCEL for this user to the app's receiver,
        // which hands it to NotifyService.
        PendingIntent notifyCancelPendingIntent = PendingIntent.getBroadcast(mContext, NotifyWorker.NOTIFY_BROADCAST_DELETE_REQUEST_ID, notifyCancelIntent, pendingFlags);

        String title = generateTitle(details);
        String text = generateSubtitle(details);
        String bigText = generateBigSubtitle(details);
        // setOnlyAlertOnce(true) is a default that applyNotificationPreferences may replace. On
        // Android 8.0 and later the channel's own settings govern sound, vibration and lights, so
        // priority and those builder calls matter only on older versions.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(mContext, getNotificationChannelId())
            .setSmallIcon(getIconSmall())
            .setLargeIcon(getIconLarge())
            .setOnlyAlertOnce(true)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
            .setContentText(text)
            .setNumber(details.getNewMessageCount())
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(notifyCancelPendingIntent);
        notifyBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Runs after the builder chain so the preferences override its defaults, and before
        // build() so they reach the stored notification.
        applyNotificationPreferences(mContext, notifyBuilder, details.getSilent());
        setNotification(notifyBuilder.build());
    }

    @Override
    public void display()
    {
        // A fixed id makes each display replace the previous new-messages notification instead of
        // adding another one.
        getNotificationManager(mContext).notify(NotifyWorker.NEW_MESSAGE_NOTIFICATION_ID, getNotification());
        NotificationPrefs.setNotificationExists(mContext, true);
    }

    @Override
    public String getNotificationChannelId()
    {
        return NotificationChannelConstants.NEW_MESSAGE_NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Starts from the worker's click intent and sets the conversation-view action. The cnv_ extra
     * is added only when all messages share one conversation: conversations {4} add cnv_=4, while
     * {4, 9} add nothing.
     */
    private PendingIntent generateContentIntent(NewMessagesNotificationDetails details)
    {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateNotifyClickIntent(mContext, mSdkUserId);
        intent.setAction("co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW");
        Set<Long> conversationIds = details.getConversations();
        if (conversationIds.size() == 1)
        {
            intent.putExtra("cnv_", conversationIds.iterator().next());
        }

        int pendingFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        pendingFlags |= PendingIntent.FLAG_CANCEL_CURRENT;
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous tap intent, so an old cnv_
        // extra does not carry over.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0, intent, pendingFlags);
        return contentPendingIntent;
    }

    private String generateTitle(NewMessagesNotificationDetails details)
    {
        StringBuilder bldr = new StringBuilder();

        // A count of 1 gives "New message"; any other count, such as 3, gives "3 new messages".
        if (details.getNewMessageCount() == 1)
            bldr.append("").append("New message");
        else
            bldr.append(details.getNewMessageCount()).append(" new messages");
        return bldr.toString();
    }

    private String generateSubtitle(NewMessagesNotificationDetails details)
    {
        StringBuilder bldr = new StringBuilder();
        // Sender count is the number of distinct contact ids. Two messages from one contact give
        // "New message from <name>", while three senders give "Messages from 3 people".
        if (details.getSenderCount() == 1)
        {
            String senderName = details.getSenderNames().iterator().next();
            bldr.append("New message from ").append(senderName);
        }
        else
        {
            bldr.append("Messages from ").append(details.getSenderCount()).append(" people");
        }
        return bldr.toString();
    }

    private String generateBigSubtitle(NewMessagesNotificationDetails details)
    {
        StringBuilder bldr = new StringBuilder();
        // With several senders the names are joined with commas, as in "From: A, B", in the
        // unordered iteration order of the sender map.
        if (details.getSenderCount() == 1)
        {
            String senderName = details.getSenderNames().iterator().next();
            bldr.append("New message from ").append(senderName);
        }
        else
        {
            bldr.append("From: ")
                .append(TextUtils.join(", ", details.getSenderNames()));
        }
        return bldr.toString();
    }

    // get user configured notification preferences for notification preferences
    // i.e. light, vibrate, sound
    private void applyNotificationPreferences(Context context, NotificationCompat.Builder builder, boolean silent)
    {
        // alert once (not when it's silent)
        boolean alertOnce = NotificationPrefs.getNotifyAlertOnce(context, mSdkUserId);
        // The user's alert-once preference replaces the true default only when the update is not
        // silent, so a silent update keeps alert-once on.
        if (!silent)
        {
            builder.setOnlyAlertOnce(alertOnce);
        }

        // color light
        if (NotificationPrefs.getNotifyWithLight(context, mSdkUserId))
            builder.setLights(getNotificationLEDColor(), NotifyWorker.LIGHTS_ON_MS, NotifyWorker.LIGHTS_OFF_MS);

        // Lights are applied whatever the silent flag is; sound and vibration are skipped entirely
        // for silent updates.
        if (!silent)
        {
            // sound
            boolean notifyForceAudio = NotificationPrefs.getNotifyForceAudio(context, mSdkUserId);
            boolean notifyWithSound = NotificationPrefs.getNotifyWithSound(context, mSdkUserId);
            // Sound is set only when force-audio is off and the sound preference is on. With
            // force-audio on, the builder gets no sound here.
            if (!notifyForceAudio && notifyWithSound)
            {
                Log.d(TAG, "Setting notify to alert with sound...");
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            // vibrate
            boolean notifyWithVibrate = NotificationPrefs.getNotifyWithVibrate(context, mSdkUserId);
            if (notifyWithVibrate)
                builder.setVibrate(NotifyWorker.getVibratePattern());
        }
    }

}
