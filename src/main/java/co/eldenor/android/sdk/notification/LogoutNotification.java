/*
 * Builds and posts the notice shown after an SDK user is logged out, titled with the user name
 * when one is known. build applies that user's preferences for alert-once, sound, vibration and
 * LED light, and display posts the result under one fixed id and records in the preferences that a
 * notification exists. Tapping opens the notify worker's click intent.
 */
package co.eldenor.android.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class LogoutNotification extends AbstractNotification<LogoutNotificationDetails> {

    private static final String TAG = LogoutNotification.class.getName();

    private final Context mContext;
    private final String mSdkUserId;

    public LogoutNotification(Context context, String sdkUserId, int iconSmall, Bitmap iconLarge, int ledColor) {
        super(iconSmall, iconLarge, ledColor);
        this.mContext = context;
        this.mSdkUserId = sdkUserId;
    }

    @Override
    public void build(LogoutNotificationDetails details) {
        String title;
        // A blank user name falls back to a generic title, e.g. an empty name gives "You've been
        // logged out".
        if (StringUtils.isBlank(details.getUserName())) {
            Log.w(TAG, "Unable to extract user name to display for logout notification");
            title = "You've been logged out";
        } else {
            title = details.getUserName() + " was logged out";
        }

        PendingIntent intent = generateContentIntent();

       NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext, getNotificationChannelId())
                .setSmallIcon( getIconSmall() )
                .setLargeIcon( getIconLarge() )
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle( new NotificationCompat.BigTextStyle().bigText("Tap here to log back in"))
                .setContentText("Tap here to log back in")
                .setContentIntent(intent);

        notification.setOnlyAlertOnce(NotificationPrefs.getNotifyAlertOnce(mContext, mSdkUserId));
        Uri uri = null;
        // Sound is added only when forced audio is off and the with-sound preference is on; with
        // forced audio on, no sound is set on this notice.
        if( !NotificationPrefs.getNotifyForceAudio( mContext, mSdkUserId ) ) {
            if (NotificationPrefs.getNotifyWithSound(mContext, mSdkUserId)) {
                Log.d(TAG, "Setting notify to alert with sound...");
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notification.setSound(uri);
            }
        }

        if (NotificationPrefs.getNotifyWithVibrate(mContext, mSdkUserId)) {
            notification.setVibrate(NotifyWorker.getVibratePattern());
        }

        if (NotificationPrefs.getNotifyWithLight(mContext, mSdkUserId)) {
            // The LED color value is resolved as a color resource id through the ORM's context,
            // not mContext.
            notification.setLights(ContextCompat.getColor(EldeNorOrm.context(), getNotificationLEDColor()),
                                      NotifyWorker.LIGHTS_ON_MS,
                                      NotifyWorker.LIGHTS_OFF_MS);
        }
        setNotification(notification.build());

    }

    @Override
    public void display() {
        NotificationManager manager = getNotificationManager(mContext);
        // The fixed id means a newer logout notice replaces one still showing instead of stacking.
        manager.notify(NotifyWorker.LOGOUT_NOTIFICATION_ID, getNotification());

        NotificationPrefs.setNotificationExists(mContext, true);
    }

    private PendingIntent generateContentIntent() {

        Intent intent = WorkerFactory.getInstance().createNotifyWorker().generateNotifyClickIntent( mContext, mSdkUserId );
        // Request code 0 is shared by every logout notice; FLAG_CANCEL_CURRENT cancels the
        // previously issued PendingIntent before making this one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity( mContext, 0, intent, flags );
    }

    @Override
    public String getNotificationChannelId() {
        return "logout_notification_id";
    }
}
