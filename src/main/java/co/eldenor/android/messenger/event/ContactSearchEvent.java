/*
 * Holds a contact search result list and any exception; the list reference is stored as given and
 * returned by the getter.
 */
package co.eldenor.android.messenger.event;

import co.eldenor.android.messenger.contact.ContactItem;

import java.util.List;

public class ContactSearchEvent extends BaseEvent {

    private final List<ContactItem> mContacts;

    public ContactSearchEvent(final List<ContactItem> contacts, final Exception e) {
        super.setException(e);
        mContacts = contacts;
    }

    public List<ContactItem> getContacts() {
        return mContacts;
    }

}
