/*
 * Checks that the navigation drawer switches the main screen between contacts, groups and
 * conversations. Each switch is awaited until the expected fragment is on top, since the change is
 * not immediate.
 */
package co.eldenor.android.messenger.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.groups.GroupListFragment;
import co.eldenor.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerOpensScreens() throws Exception {
        AppTestSupport.logInNewUser("carol29", "secret-1");
        MainActivity main = AppTestSupport.startMain();

        AppTestSupport.openFromDrawer(main, R.id.navigation_item_contacts);
        AppTestSupport.waitUntil("contacts shown", () -> main.getTopFragment() instanceof ContactListFragment);
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_groups);
        AppTestSupport.waitUntil("groups shown", () -> main.getTopFragment() instanceof GroupListFragment);
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_conversations);
        // Coming back to conversations must also leave a single back stack entry, so the earlier
        // screens do not pile up behind it.
        AppTestSupport.waitUntil("conversations shown", () -> main.getTopFragment() instanceof ConversationListFragment
                && main.getSupportFragmentManager().getBackStackEntryCount() == 1);
    }
}
