package co.eldenor.android.sdk.event;

/**
 * An event specifying that fetching information from the server has finished for this SDK user.
 */
public class SyncFinished
    extends BaseSdkEvent
{
    /**
     * Marks the end of a sync for this SDK user.
     */
    public SyncFinished(String sdkUserId)
    {
        super(sdkUserId);
    }
}
