package co.eldenor.android.sdk.event;

import java.util.Set;

/**
 * An event specifying that management actions are pending for the given devices, clients and users.
 */
public class ManagementActionsPending
    extends BaseManagementEvent
{
    /**
     * The sets name the devices, clients and users with actions pending.
     */
    public ManagementActionsPending(final String sdkUserId,
                                    final Set<String> devices,
                                    final Set<String> clients,
                                    final Set<String> users)
    {
        super(sdkUserId, devices, clients, users);
    }
}
