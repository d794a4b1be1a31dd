package co.eldenor.android.messenger.event;

/**
 * Event for when a user has given it's pin to unlock client operations. (ie user has successfully
 * unlocked their pin).
 */
public class ClientUnlockEvent extends BaseEvent {
}
