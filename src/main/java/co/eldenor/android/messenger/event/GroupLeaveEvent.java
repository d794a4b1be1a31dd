/*
 * Carries the group id and member id for a leave, both final; no exception is recorded.
 */
package co.eldenor.android.messenger.event;

public class GroupLeaveEvent extends BaseEvent {

    private final long mGroupId;
    private final long mMemberId;

    public GroupLeaveEvent(final long groupId, final long memberId) {
        mGroupId = groupId;
        mMemberId = memberId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public long getMemberId() { return mMemberId; }

}
