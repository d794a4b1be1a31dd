package co.eldenor.android.sdk.event;

/**
 * An event specifying that the refresh token of this SDK user has expired.
 */
public class RefreshTokenExpired
    extends BaseSdkEvent{

    /**
     * The SDK user id names the user whose token expired.
     */
    public RefreshTokenExpired(String sdkUserId) {
        super(sdkUserId);
    }
}
