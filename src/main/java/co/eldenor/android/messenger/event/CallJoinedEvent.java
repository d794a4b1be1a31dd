package co.eldenor.android.messenger.event;

/**
 * Event that indicates a call has been joined by a participant.
 */
public class CallJoinedEvent extends BaseEvent {

}
