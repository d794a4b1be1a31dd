/*
 * Opens a conversation, or its profile, the way a user would: pick the row in the conversation
 * list, then choose the "Conversation profile" options menu item. Each step waits for the expected
 * fragment to be on top before moving on.
 */
package co.eldenor.android.messenger.conversation.profile;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.messenger.R;

import static org.robolectric.Shadows.shadowOf;

/** Reaches a conversation's profile as the user does: conversation list, the conversation, its menu. */
public final class ConversationTestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ConversationTestSupport() {
    }

    /** From the conversation list (the top screen), opens the conversation with this subject. */
    public static MessageListFragment openConversation(MainActivity main, String subject) throws InterruptedException {
        // Expects the conversation list to be the top fragment, with rows that have a subject
        // column.
        ListView list = main.getTopFragment().getView().findViewById(R.id.list_view);
        AppTestSupport.waitUntil(subject + " listed", () -> AppTestSupport.rowWith(list, "subject", subject) >= 0);
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "subject", subject));
        AppTestSupport.waitUntil("conversation", () -> main.getTopFragment() instanceof MessageListFragment);
        return (MessageListFragment) main.getTopFragment();
    }

    /** Opens the conversation, then its "Conversation profile" menu item; waits until the profile has loaded. */
    public static ConversationProfileFragment openProfile(MainActivity main, String subject) throws InterruptedException {
        openConversation(main, subject);
        // Rebuilds the options menu so it reflects the message screen now on top. The wait that
        // follows polls until the profile item appears.
        main.invalidateOptionsMenu();
        AppTestSupport.waitUntil("options menu", () -> item(shadowOf(main).getOptionsMenu()) != null);
        shadowOf(main).clickMenuItem(item(shadowOf(main).getOptionsMenu()).getItemId());
        // A non-empty creation date field shows that the profile's data has loaded, not just that
        // the fragment is on top.
        AppTestSupport.waitUntil("conversation profile", () -> main.getTopFragment() instanceof ConversationProfileFragment
                && ((android.widget.TextView) main.getTopFragment().getView().findViewById(R.id.field_created_at))
                        .length() > 0);
        return (ConversationProfileFragment) main.getTopFragment();
    }

    /**
     * Returns the item whose title is exactly "Conversation profile". Returns null if the menu has
     * not been built yet or has no such item.
     */
    private static MenuItem item(Menu menu) {
        if (menu == null) {
            return null;
        }
        for (int i = 0; i < menu.size(); i++) {
            if ("Conversation profile".contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
