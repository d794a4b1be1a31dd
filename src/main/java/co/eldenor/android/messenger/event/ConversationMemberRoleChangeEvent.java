/*
 * Carries a member id and a moderator flag for a role change; both are final and no exception or
 * conversation id is held.
 */
package co.eldenor.android.messenger.event;

public class ConversationMemberRoleChangeEvent extends BaseEvent {

    private final long mMemberId;
    private final boolean mModerator;

    public ConversationMemberRoleChangeEvent(final long memberId, final boolean moderator) {
        mMemberId = memberId;
        mModerator = moderator;
    }

    public long getMemberId() {
        return mMemberId;
    }

    public boolean getModerator() {
        return mModerator;
    }

}
