/*
 * Records a contact joining a group; carries both ids, no exception.
 */
package co.eldenor.android.messenger.event;

public class GroupAddContactEvent extends BaseEvent {

    private final long mContactId;
    private final long mGroupId;

    /**
     * Group id comes first in the arguments, then contact id.
     */
    public GroupAddContactEvent(final long groupId, final long contactId) {
        mContactId = contactId;
        mGroupId = groupId;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getGroupId() {
        return mGroupId;
    }

}
