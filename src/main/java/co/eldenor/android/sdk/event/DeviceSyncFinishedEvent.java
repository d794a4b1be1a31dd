package co.eldenor.android.sdk.event;

/**
 * An event specifying that device syncing has finished.
 */
public class DeviceSyncFinishedEvent
{
    /**
     * Carries no data; its type alone signals completion.
     */
    public DeviceSyncFinishedEvent()
    {
    }
}
