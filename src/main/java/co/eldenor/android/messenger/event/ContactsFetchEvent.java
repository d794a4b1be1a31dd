package co.eldenor.android.messenger.event;

import android.database.Cursor;

/**
 * EventBus event for a contact fetch from disk
 */
public class ContactsFetchEvent extends BaseEvent {

    /**
     * The subscriber receives this cursor, and nothing in this class closes it.
     */
    private final Cursor mContacts;
    /**
     * Lets subscribers discard results for a filter that has since changed.
     */
    private final String mFilterText;

    public ContactsFetchEvent(final String filterText, final Cursor contacts, final Exception e) {
        super.setException(e);
        mFilterText = filterText;
        mContacts = contacts;
    }

    /** Get a reference to a cursor with the contacts query */
    public Cursor getContacts() {
        return mContacts;
    }

    public String getFilterText() { return mFilterText; }

}
