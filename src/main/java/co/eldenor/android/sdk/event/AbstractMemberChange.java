package co.eldenor.android.sdk.event;

/**
 * The abstract information to be sent about a particular member being added, removed, promoted, or demoted in some
 * group.
 */
abstract class AbstractMemberChange
    extends BaseSdkEvent
{

    /**
     * Subclasses pass the change type and whether the signed-in SDK user is the member affected,
     * alongside the target id they hold.
     */
    public AbstractMemberChange(String sdkUserId,
                                MemberChangeType t,
                                boolean selfChange)
    {
        super(sdkUserId);
        mType  = t;
        mSelfMemberChanged = selfChange;
    }

    public MemberChangeType getType()
    {
        return mType;
    }

    public boolean getSelfMemberChanged()
    {
        return mSelfMemberChanged;
    }

    /** Enum constants for the type of membership event that was received. */
    public enum MemberChangeType
    {
        /** Indicates that a member was added. */
        MEMBER_ADDED,

        /** Indicates that a member was removed. */
        MEMBER_REMOVED,

        /** Indicates that a member was promoted. */
        MEMBER_PROMOTED,

        /** Indicates that a member was demoted. */
        MEMBER_DEMOTED
    }

    /**
     * Both fields are fixed at construction; subclasses add the group or conversation id and
     * member id.
     */
    private final MemberChangeType mType;
    private final boolean mSelfMemberChanged;
}
