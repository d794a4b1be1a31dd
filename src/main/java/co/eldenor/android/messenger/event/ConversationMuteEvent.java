/*
 * Holds the conversation id, member id and mute flag of a mute change, all final and set in the
 * constructor.
 */
package co.eldenor.android.messenger.event;

public class ConversationMuteEvent extends BaseEvent {

    private final long mConversationId;
    private final long mMemberId;
    private final boolean mMute;

    /**
     * Arguments go conversation, member, then the flag.
     */
    public ConversationMuteEvent(final long conversationId, final long memberId, final boolean mute) {
        mConversationId = conversationId;
        mMemberId = memberId;
        mMute = mute;
    }

    public long getConversationId() {
        return mConversationId;
    }

    public long getMemberId() { return mMemberId; }

    public boolean getMute() { return mMute; }

}
