/*
 * Checks that the conversation list narrows by subject search and by the group and one-to-one
 * filter buttons. Two conversations are seeded: "Lunch" with bob alone and "Team" with bob and
 * dave. The test searches, clears the search, and then presses the two filter buttons in turn,
 * checking after each step which subjects remain in the list.
 */
package co.eldenor.android.messenger.conversation;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    @Test
    public void searchesAndFiltersConversations() throws Exception {
        // The server is started explicitly before any account is created.
        AppTestSupport.startServer();
        AppTestSupport.createUser("bob35", "secret-1");
        AppTestSupport.createUser("dave35", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol35", "secret-1");
        ContactModel bob = AppTestSupport.addContact(carol, "bob35");
        ContactModel dave = AppTestSupport.addContact(carol, "dave35");
        // Lunch has one other member and Team has two, so each filter below should keep exactly
        // one of them.
        AppTestSupport.startConversation("Lunch", "Noon?", bob);
        AppTestSupport.startConversation("Team", "Standup", bob, dave);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        AppTestSupport.waitUntil("both conversations listed", () -> AppTestSupport.findText(list, "Lunch") != null
                && AppTestSupport.findText(list, "Team") != null);

        BasicSearchBar search = main.findViewById(R.id.search_bar);
        // "Lun" matches only Lunch's subject, so Team must drop out of the list.
        search.setText("Lun");
        AppTestSupport.waitUntil("only the match listed", () -> AppTestSupport.findText(list, "Team") == null);
        assertNotNull(AppTestSupport.findText(list, "Lunch"));

        // The search is cleared first so the group filter is tested alone. With "Lun" still
        // applied, Team would never show.
        search.setText("");
        main.findViewById(R.id.sort_conversations_by_group).performClick();
        AppTestSupport.waitUntil("only the group conversation listed",
                () -> AppTestSupport.findText(list, "Lunch") == null && AppTestSupport.findText(list, "Team") != null);

        // Team must disappear and Lunch return, so this press must replace the group filter rather
        // than add to it.
        main.findViewById(R.id.sort_conversations_by_one).performClick();
        AppTestSupport.waitUntil("only the one-to-one conversation listed",
                () -> AppTestSupport.findText(list, "Team") == null && AppTestSupport.findText(list, "Lunch") != null);
    }
}
