package co.eldenor.android.sdk.event;

/**
 * An event specifying that a management action was updated. It is up to the app to
 * fetch/update the state of the management action.
 */
public class ManagementActionUpdated
    extends BaseSdkEvent
{
    public ManagementActionUpdated(String sdkUserId)
    {
        super(sdkUserId);
    }
}
