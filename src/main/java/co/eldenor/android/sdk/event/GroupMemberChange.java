package co.eldenor.android.sdk.event;

/**
 * Information to be sent about a particular member being added, removed, promoted, or demoted in some
 * group.
 */
public class GroupMemberChange
    extends AbstractMemberChange
{
    /**
     * selfChange is true when the member affected is the SDK user itself.
     */
    public GroupMemberChange(String sdkUserId, MemberChangeType t, boolean selfChange, long groupId, long memberId)
    {
        super(sdkUserId, t, selfChange);
        mGroupId = groupId;
        mMemberId = memberId;
    }

    public long getGroupId()
    {
        return mGroupId;
    }

    public long getMemberId()
    {
        return mMemberId;
    }

    private final long mGroupId;
    private final long mMemberId;
}
