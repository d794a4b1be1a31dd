package co.eldenor.android.messenger.event;

/**
 * Event for when we're done loading the device UUID from storage or from a network operation.
 */
public class AppDeviceSetupEvent extends BaseEvent {
}
