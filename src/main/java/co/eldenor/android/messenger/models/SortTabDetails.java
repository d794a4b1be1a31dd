/*
 * Holds one sort tab's id and its unread and callout flags, set only by the constructor.
 * hasUnreadOrCallout is true when either flag is set: unread false and callout true gives true.
 */
package co.eldenor.android.messenger.models;

public class SortTabDetails {
    private int id;
    private boolean hasUnread;
    private boolean hasCallout;

    public SortTabDetails(int id, boolean hasUnread, boolean hasCallout) {
        this.id = id;
        this.hasUnread = hasUnread;
        this.hasCallout = hasCallout;
    }

    public int getId() {
        return id;
    }

    public boolean hasUnread() {
        return hasUnread;
    }

    public boolean hasCallout() {
        return hasCallout;
    }

    public boolean hasUnreadOrCallout() {
        return hasUnread || hasCallout;
    }
}
