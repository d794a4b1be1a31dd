/*
 * Tells the app that an SDK user was logged out and gives an integer reason code from the
 * constants below. The code is stored unchecked, so values outside 0 to 13 are kept as given.
 */
package co.eldenor.android.sdk.event;

/**
 * An event specifying that the user has been logged out, together with the reason.
 */
public class UserLogout
    extends BaseSdkEvent
{
    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_USER_ACTION = 1;
    public static final int REASON_POST_CONNECT_ERROR = 2;
    public static final int REASON_MANAGEMENT_ACTION = 3;
    public static final int REASON_REFRESH_TOKEN_EXPIRED = 4;
    public static final int REASON_CLIENT_UPGRADE = 5;
    public static final int REASON_FAILED_PIN_ATTEMPTS= 6;
    public static final int REASON_CREDENTIALS_LOST = 7;
    public static final int REASON_KEYSTORE_BROKE = 8;
    public static final int REASON_SERVER_URL_CHANGED = 9;
    public static final int REASON_DATA_WIPED_BY_USER = 10;
    public static final int REASON_DATA_WIPED_BY_MANAGEMENT = 11;
    public static final int REASON_POST_LOGIN_ERROR = 12;
    public static final int REASON_POST_PASSWORD_CHANGE = 13;

    public UserLogout(String sdkUserId, int reason)
    {
        super(sdkUserId);
        mReason = reason;
    }

    /**
     * True only for reasons 1, 6, 10 and 12. Every other code, including REASON_UNKNOWN and
     * out-of-range values, gives false; for example, REASON_CLIENT_UPGRADE (5) counts as not
     * user-initiated.
     */
    public boolean isUserInitiated()
    {
        return mReason == REASON_USER_ACTION
                || mReason == REASON_FAILED_PIN_ATTEMPTS
                || mReason == REASON_DATA_WIPED_BY_USER
                || mReason == REASON_POST_LOGIN_ERROR;
    }

    public int getReason()
    {
        return mReason;
    }

    private int mReason;
}
