/*
 * Gives the contact tests one way into the contact screens. openContactList opens the drawer entry
 * and waits for the list fragment. openContactProfile builds on it: it finds the row for a login,
 * taps it and waits for a loaded profile. Each returns the top fragment cast to its type right
 * after the wait that checked that type.
 */
package co.eldenor.android.messenger.contact;

import android.widget.ListView;
import android.widget.TextView;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

/** Reaches the contact screens the way the user does: drawer "Contacts", then a tap on a contact. */
public final class ContactTestSupport {

    /**
     * The class holds static helpers only, and the private constructor prevents instances.
     */
    private ContactTestSupport() {
    }

    public static ContactListFragment openContactList(MainActivity main) throws InterruptedException {
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_contacts);
        AppTestSupport.waitUntil("contact list", () -> main.getTopFragment() instanceof ContactListFragment);
        return (ContactListFragment) main.getTopFragment();
    }

    /** Taps the contact whose user has this login and waits until its profile has loaded. */
    public static ContactProfileFragment openContactProfile(MainActivity main, String login)
            throws InterruptedException {
        ListView list = openContactList(main).getView().findViewById(R.id.listview);
        // rowWith gives a negative index when no row has that login, so the wait polls until the
        // login is listed.
        AppTestSupport.waitUntil(login + " listed", () -> AppTestSupport.rowWith(list, "login", login) >= 0);
        // Looks the row up again instead of reusing an index from the wait.
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "login", login));
        // A non-empty user name field marks the profile as loaded, not just placed on top.
        AppTestSupport.waitUntil("contact profile", () -> main.getTopFragment() instanceof ContactProfileFragment
                && ((TextView) main.getTopFragment().getView().findViewById(R.id.field_user_name)).length() > 0);
        return (ContactProfileFragment) main.getTopFragment();
    }
}
