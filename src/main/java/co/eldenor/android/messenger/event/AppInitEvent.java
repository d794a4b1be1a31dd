package co.eldenor.android.messenger.event;

/**
 * Event for when the MainApplication has completed initialization of the UUID, client, and user.
 * (note: MainActivity may not be ready yet).
 */
public class AppInitEvent extends BaseEvent {
}
