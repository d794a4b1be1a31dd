package co.eldenor.android.sdk.event;

/**
 * Information to be sent about a particular participant being added, removed, promoted, or demoted in some
 * conversation.
 */
public class ConversationParticipantChange
    extends AbstractMemberChange
{
    /**
     * selfChange is true when the participant affected is the SDK user itself.
     */
    public ConversationParticipantChange(String sdkUserId, MemberChangeType t, boolean selfChange, long conversationId, long participantId)
    {
        super(sdkUserId, t, selfChange);
        mConversationId = conversationId;
        mParticipantId = participantId;
    }

    public long getConversationId()
    {
        return mConversationId;
    }

    public long getParticipantId()
    {
        return mParticipantId;
    }

    private final long mConversationId;
    private final long mParticipantId;
}
