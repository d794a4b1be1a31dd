package co.eldenor.android.messenger.event;

/**
 * Event that we're done loading the user from storage or from a network operation.
 */
public class AppUserSetupEvent extends BaseEvent {

}
