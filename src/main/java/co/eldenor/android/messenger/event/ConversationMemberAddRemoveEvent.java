/*
 * One member id and an add flag, both final; the event carries no exception or conversation id.
 */
package co.eldenor.android.messenger.event;

public class ConversationMemberAddRemoveEvent extends BaseEvent {

    private final long mMemberId;
    private final boolean mAdd;

    public ConversationMemberAddRemoveEvent(final long memberId, final boolean add) {
        mMemberId = memberId;
        mAdd = add;
    }

    public long getMemberId() {
        return mMemberId;
    }

    public boolean getAdd() {
        return mAdd;
    }

}
