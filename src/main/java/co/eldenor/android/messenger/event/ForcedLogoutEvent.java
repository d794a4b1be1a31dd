package co.eldenor.android.messenger.event;

/**
 * Event for when a user is forced to logout of the devices they are logged into.
 */
public class ForcedLogoutEvent extends BaseEvent {
}
