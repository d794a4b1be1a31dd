/*
 * Carries a member id and an admin flag for a group role change; both are final and no exception
 * is stored.
 */
package co.eldenor.android.messenger.event;

public class GroupMemberRoleChangeEvent extends BaseEvent {

    private final long mMemberId;
    private final boolean mAdmin;

    public GroupMemberRoleChangeEvent(final long memberId, final boolean admin) {
        mMemberId = memberId;
        mAdmin = admin;
    }

    public long getMemberId() {
        return mMemberId;
    }

    public boolean getAdmin() {
        return mAdmin;
    }

}
