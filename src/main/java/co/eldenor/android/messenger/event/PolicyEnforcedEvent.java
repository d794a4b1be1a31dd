package co.eldenor.android.messenger.event;

/**
 * Indicates that a policy has been enforced, requiring the app to be brought down so it's data
 * policies can be synced.
 */
public class PolicyEnforcedEvent extends BaseEvent {
}
