/*
 * Reports adding a contact: the new contact id, the user oid and any exception, all fixed when
 * built.
 */
package co.eldenor.android.messenger.event;

public class ContactAddEvent extends BaseEvent {

    private final long mContactId;
    private final String mUserOid;

    public ContactAddEvent(final long contactId, final String userOid, final Exception e) {
        super.setException(e);
        mContactId = contactId;
        mUserOid = userOid;
    }

    public long getContactId() { return mContactId; }

    public String getUserOid() { return mUserOid; }

}
