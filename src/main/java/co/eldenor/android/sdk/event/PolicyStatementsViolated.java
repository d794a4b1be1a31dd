package co.eldenor.android.sdk.event;

import java.util.Set;

/**
 * An event specifying that policy statements were violated by the given devices, clients and users.
 */
public class PolicyStatementsViolated
    extends BaseManagementEvent
{
    /**
     * The sets name the devices, clients and users that broke policy.
     */
    public PolicyStatementsViolated(final String sdkUserId,
                                    final Set<String> devices,
                                    final Set<String> clients,
                                    final Set<String> users)
    {
        super(sdkUserId, devices, clients, users);
    }
}
