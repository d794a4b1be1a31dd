package co.eldenor.android.sdk.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base of the SDK's notifications: holds the icons and LED color given by the app, and the
 * notification that build() makes for display() to post.
 *
 * @param <D> the details a notification is built from
 */
public abstract class AbstractNotification<D> {

    private final int mIconSmall;
    private final Bitmap mIconLarge;
    private final int mNotificationLEDColor;
    private Notification mNotification;

    public AbstractNotification(int iconSmall, Bitmap iconLarge, int notificationLEDColor) {
        this.mIconSmall = iconSmall;
        this.mIconLarge = iconLarge;
        this.mNotificationLEDColor = notificationLEDColor;
    }

    /**
     * Builds the notification from the details and keeps it with setNotification.
     */
    public abstract void build(D details);

    /**
     * Posts the notification that build() made; build must run first.
     */
    public abstract void display();

    public abstract String getNotificationChannelId();

    public int getIconSmall() {
        return mIconSmall;
    }

    public Bitmap getIconLarge() {
        return mIconLarge;
    }

    public int getNotificationLEDColor() {
        return mNotificationLEDColor;
    }

    public Notification getNotification() {
        return mNotification;
    }

    protected void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    protected NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
