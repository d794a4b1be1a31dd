package co.eldenor.android.sdk.event;

/**
 * An event specifying that a policy statement was either added or updated.
 * It is up to the app to fetch/update the state of the policy statement list.
 */
public class PolicyStatementUpdated
    extends BaseSdkEvent
{
    public PolicyStatementUpdated(String sdkUserId)
    {
        super(sdkUserId);
    }
}
