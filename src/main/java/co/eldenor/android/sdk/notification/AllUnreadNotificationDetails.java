package co.eldenor.android.sdk.notification;

/**
 * The user's total number of unread messages.
 */
public class AllUnreadNotificationDetails {

    private final long mUnreadCount;

    public AllUnreadNotificationDetails(long unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    public long getUnreadCount() {
        return mUnreadCount;
    }
}
