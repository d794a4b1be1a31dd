/*
 * Carries a conversation id, a member id and an archive flag, all final; it has no exception.
 */
package co.eldenor.android.messenger.event;

public class ConversationArchiveEvent extends BaseEvent {

    private final long mConversationId;
    private final long mMemberId;
    private final boolean mArchive;

    /**
     * The boolean is passed through unchanged and read back via getArchive().
     */
    public ConversationArchiveEvent(final long conversationId, final long memberId, final boolean archive) {
        mConversationId = conversationId;
        mMemberId = memberId;
        mArchive = archive;
    }

    public long getConversationId() {
        return mConversationId;
    }

    public long getMemberId() { return mMemberId; }

    public boolean getArchive() { return mArchive; }

}
