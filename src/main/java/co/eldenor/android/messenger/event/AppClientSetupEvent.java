package co.eldenor.android.messenger.event;

/**
 * Event for when the storage client setup is complete.
 */
public class AppClientSetupEvent extends BaseEvent {
}
