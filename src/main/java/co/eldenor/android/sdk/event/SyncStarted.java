package co.eldenor.android.sdk.event;

/**
 * An event specifying that EldeNor (re-)syncing has begun for this SDK user.
 */
public class SyncStarted
    extends BaseSdkEvent
{
    /**
     * Marks the start of a sync for this SDK user.
     */
    public SyncStarted(String sdkUserId)
    {
        super(sdkUserId);
    }
}
