package co.eldenor.android.sdk.event;

/**
 * An event for when the EldeNor database is created. This allows progress of the
 * creation to be presented in the app.
 */
public class DbCreate extends BaseSdkEvent {

    public DbCreate(String sdkUserId, int status)
    {
        super(sdkUserId, status);
        mMessage = null;
    }

    /**
     * Status is one of the BaseSdkEvent STATUS codes; the message is optional.
     */
    public DbCreate(String sdkUserId, int status, String message)
    {
        super(sdkUserId, status);
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    private final String mMessage;
}
