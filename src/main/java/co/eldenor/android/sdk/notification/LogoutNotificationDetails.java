/*
 * Immutable holder for a logout's reason code and the user name shown in the notification title.
 */
package co.eldenor.android.sdk.notification;

public class LogoutNotificationDetails {

    private final int mReason;
    private final String  mUserName;

    public LogoutNotificationDetails(int reason, String username) {
        this.mReason = reason;
        this.mUserName = username;
    }

    public int getReason() {
        return mReason;
    }

    public String getUserName() {
        return mUserName;
    }
}
