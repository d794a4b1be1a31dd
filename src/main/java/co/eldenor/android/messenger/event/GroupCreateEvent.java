/*
 * Reports group creation with the new group id and any exception passed in.
 */
package co.eldenor.android.messenger.event;

public class GroupCreateEvent extends BaseEvent {

    private final long mGroupId;

    public GroupCreateEvent(final long groupId, final Exception e) {
        super.setException(e);
        mGroupId = groupId;
    }

    public long getGroupId() {
        return mGroupId;
    }

}
