/*
 * Builds and posts one missed-call notice per call, opening the conversation view when tapped.
 * build stores the details and the built notification for display, which posts under a base id
 * plus the call id and records that id in a static set shared by all instances. The set both
 * blocks a second post for the same call and answers isNotificationShowing, and the cancel methods
 * remove ids from it.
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

import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.HashSet;
import java.util.Set;

public class MissedCallNotification extends AbstractNotification<MissedCallNotificationDetails> {


    private static final String TAG = MissedCallNotification.class.getName();

    /**
     * Holds the ids this class posted and has not cancelled itself; it does not follow notices the
     * user dismissed or that auto-cancel removed on tap.
     */
    public static Set<Integer> sNotificationIds = new HashSet<Integer>();

    private final Context mContext;
    private final String mSdkUserId;
    private MissedCallNotificationDetails mDetails;

    public MissedCallNotification(Context context, String sdkUserId, int iconSmall, Bitmap iconLarge, int ledColor) {
        super(iconSmall, iconLarge, ledColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
    }

    @Override
    public void build(MissedCallNotificationDetails details) {
        this.mDetails = details;

        String title;
        title = "Missed Call";

        // Chooses the subtitle: a blank name gives "For conversation ...", a name equal to
        // "Direct" in any case uses the display name, and any other name is shown as is; e.g.
        // "Design" gives "For conversation Design".
        String textInfo = StringUtils.isBlank(details.getConversationName()) ? "For conversation ..."
                            : (details.getConversationName().equalsIgnoreCase("Direct"))?"For conversation " + details.getDisplayName()
                            : "For conversation " + details.getConversationName();

        PendingIntent intent = generateContentIntent(details);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelId() )
                .setSmallIcon( getIconSmall()  )
                .setLargeIcon( getIconLarge()  )
                .setContentTitle(title)
                .setStyle( new NotificationCompat.BigTextStyle().bigText("Tap here to go back to app"))
                .setContentText("Tap here to go back to app")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText( textInfo ));

        // Unlike the incoming-call notice, this one is auto-cancelled, so a tap removes it from
        // the shade.
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        setNotification(builder.build());

    }

    @Override
    public void display() {

        displayNotification();
    }

    private PendingIntent generateContentIntent(MissedCallNotificationDetails details) {
        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateNotifyClickIntent(mContext, mSdkUserId );
        intent.setAction("co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW");

        Long conversationId = details.getConversationId();
        if (conversationId != null) {
            intent.putExtra("cnv_", conversationId);
        }

        // Request code 0 is shared by all missed calls, and FLAG_CANCEL_CURRENT cancels the
        // previously issued PendingIntent before creating this one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(intent);
        return stackBuilder.getPendingIntent(0,flags);
    }

    public static void cancelNotification(Long callId) {
        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        // A null call id or a missing NotificationManager leaves both the system notice and the
        // set untouched.
        if (callId != null && mNotifyMgr != null) {
            int notificationId = getNotificationId(callId);
            mNotifyMgr.cancel(notificationId);
            sNotificationIds.remove(notificationId);
        }
    }

    public static void cancelAllNotifications() {
        NotificationManager mNotifyMgr = NotifyWorker.getNotificationManager();
        // The set is cleared even when the manager is missing.
        if (mNotifyMgr != null && !sNotificationIds.isEmpty()) {
            for (Integer i : sNotificationIds) {
                mNotifyMgr.cancel(i);
            }
        }

        sNotificationIds.clear();
    }

    /**
     * Answers from the static set only, not from what the system currently shows.
     */
    public static boolean isNotificationShowing(long callId) {
        return sNotificationIds.contains(getNotificationId(callId));
    }

    private void displayNotification() {
        // The call id is narrowed to int here and again in getNotificationId, so this path and the
        // cancel path give the same id; e.g. call 7 gives MISSED_CALL_NOTIFICATION_ID + 7.
        int id = getNotificationId((int) mDetails.getCallId().longValue());
        // An id already in the set is not posted again, so repeated display calls for one call
        // show one notice until it is cancelled through this class.
        if (!sNotificationIds.contains(id)) {
            sNotificationIds.add(id);
            getNotificationManager(mContext).notify(id, getNotification());
        }
    }

    private static int getNotificationId(long callId) {
        return NotifyWorker.MISSED_CALL_NOTIFICATION_ID + (int) callId;
    }

    @Override
    public String getNotificationChannelId() {
        return "missed_call_notification_id";
    }

}
