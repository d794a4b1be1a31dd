package co.eldenor.android.messenger.event;

/**
 * EventBus event representing a conversation update push notification receive event.
 */
public class ConversationUpdateEvent extends BaseEvent {

}
