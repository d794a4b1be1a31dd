package co.eldenor.android.sdk.event;

/**
 * An event specifying that the eldenor client that is talking to the server on the user's behalf has gone out-dated
 * and needs to be upgraded.
 */
public class ClientUpgradeRequired
    extends BaseSdkEvent
{
    /**
     * The message is kept as given and may be null.
     */
    public ClientUpgradeRequired(String sdkUserId, final String message)
    {
        super(sdkUserId);
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    private final String mMessage;
}
