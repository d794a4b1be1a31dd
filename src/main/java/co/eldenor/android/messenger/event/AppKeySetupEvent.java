package co.eldenor.android.messenger.event;

/**
 * App key and app model creation setup event.
 */
public class AppKeySetupEvent extends BaseEvent {
}
