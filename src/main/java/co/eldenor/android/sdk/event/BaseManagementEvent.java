/*
 * Base for management events that name the affected devices, clients and users as sets of string
 * identifiers. The sets are kept as the references passed in, so later changes by the caller show
 * through the getters.
 */
package co.eldenor.android.sdk.event;

import java.util.Set;

public abstract class BaseManagementEvent
    extends BaseSdkEvent
{
    public BaseManagementEvent(String sdkUserId, Set<String> devices, Set<String> clients, Set<String> users)
    {
        super(sdkUserId);
        this.devices = devices;
        this.clients = clients;
        this.users = users;
    }

    public Set<String> getDevices()
    {
        return devices;
    }

    public Set<String> getClients()
    {
        return clients;
    }

    public Set<String> getUsers()
    {
        return users;
    }

    private final Set<String> devices;
    private final Set<String> clients;
    private final Set<String> users;
}
