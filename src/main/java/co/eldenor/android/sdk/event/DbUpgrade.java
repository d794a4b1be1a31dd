package co.eldenor.android.sdk.event;

/**
 * An event for when the EldeNor database is upgraded. This allows progress of the
 * upgrade to be presented in the app.
 */
public class DbUpgrade extends BaseSdkEvent {
    public DbUpgrade(String sdkUserId, int status)
    {
        super(sdkUserId, status);
        mMessage = null;
    }

    public DbUpgrade(String sdkUserId, int status, String message)
    {
        super(sdkUserId, status);
        mMessage = message;
    }

    /**
     * Progress form: status becomes STATUS_PROGRESS with steps done out of total, and no message.
     */
    public DbUpgrade(String sdkUserId, int progCurrent, int progTotal)
    {
        super(sdkUserId, progCurrent, progTotal);
        mMessage = null;
    }

    public String getMessage()
    {
        return mMessage;
    }

    private final String mMessage;
}
