/*
 * Robolectric tests drive the message list screen as a user does: they open a conversation from
 * the main list, or long-press a message to open its options, then check the outcome in the local
 * ORM tables and, after a sync, on the server. Users are created and logged in through
 * AppTestSupport. Every asynchronous outcome is polled with waitUntil rather than asserted once.
 * The private longPress helper is shared by the option tests: it opens the options panel and hands
 * back the message's row view, where per-row controls such as the reaction emoji are found.
 */
package co.eldenor.android.messenger.message.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.operation.ReactionOperations;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    @Test
    public void readsConversationAndMarksItRead() throws Exception {
        // Two users are needed so the conversation arrives as incoming mail; later the test
        // expects the recipient's messages to be marked read, so the recipient's messages are the
        // ones the opened screen shows.
        SdkContext bob = AppTestSupport.logInNewUser("bob39", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol39", "secret-1");
        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol39"), "Lunch", "Noon?", "At the usual place");
        AppTestSupport.sync(carol);
        // The subject "Lunch" and two texts are sent, and the recipient should hold two unread
        // messages, because the subject is not a message of its own.
        assertEquals(2, unreadCount(carol));

        MainActivity main = AppTestSupport.startMain();
        ListView list = main.findViewById(R.id.list_view);
        // Rows are matched on their subject column; rowWith gives a negative index while no row
        // matches, so the wait lasts until the list has loaded the conversation.
        AppTestSupport.waitUntil("the conversation listed", () -> AppTestSupport.rowWith(list, "subject", "Lunch") >= 0);
        // The index is looked up again here because it is only known once the wait has passed.
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "subject", "Lunch"));

        // The top fragment must be a MessageListFragment and show both texts before the read state
        // is checked.
        AppTestSupport.waitUntil("the messages shown", () -> main.getTopFragment() instanceof MessageListFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Noon?") != null
                && AppTestSupport.findText(main.getTopFragment().getView(), "At the usual place") != null);
        // Messages are marked read some time after they are shown, so the count is polled down to
        // zero instead of asserted once.
        AppTestSupport.waitUntil("the messages marked read", () -> unreadCount(carol) == 0);
    }

    /** Long-press a message and tap "copy": its text is on the clipboard. */
    @Test
    public void copiesMessageText() throws Exception {
        MessageListFragment messages = AppTestSupport.openNewConversation("copy39", "copy39b", "Evening", "See you at eight");

        // The copy button lives in the options panel, which only becomes visible after the long
        // press, so the press must come first.
        longPress(messages, "See you at eight");
        messages.getView().findViewById(R.id.message_option_copy_iv).performClick();

        ClipboardManager clipboard = (ClipboardManager) messages.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you at eight", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also closes the options panel, and it is expected to be GONE, not just
        // INVISIBLE.
        assertEquals(View.GONE, messages.getView().findViewById(R.id.message_options_container).getVisibility());
    }

    /** Long-press a message and tap thumbs up: the reaction reaches the server. */
    @Test
    public void reactsToMessage() throws Exception {
        MessageListFragment messages = AppTestSupport.openNewConversation("react39", "react39b", "Evening", "Tickets booked");
        // The reaction is looked up under the application's active user.
        SdkContext user = co.eldenor.android.messenger.main.MainApplication.getActiveUserContext();

        // longPress returns the message's own row, so the thumbs-up found there belongs to this
        // message and not to another row.
        longPress(messages, "Tickets booked").findViewById(R.id.thumbs_up_emoji).performClick();

        // The reaction is stored locally as a tag whose value column is "thumbsup", and exactly
        // one such tag must exist before the sync.
        AppTestSupport.waitUntil("the reaction stored", () -> EldeNorOrm.tagModelAccess()
                .getAll(user.getUserId(), null, "value = ?", new String[]{"thumbsup"}, null, false).size() == 1);
        AppTestSupport.sync(user);
        // The tag can only be on the server after the sync has pushed the local change.
        assertNotNull(AppTestSupport.onServer("tags", "value", "thumbsup"));
    }

    /** Nina reacts to her message: Omar, her contact, sees the reaction, and its sheet lists it once. */
    @Test
    public void showsReactionOfAnotherMember() throws Exception {
        SdkContext nina = AppTestSupport.logInNewUser("nina39", "secret-1");
        SdkContext omar = AppTestSupport.logInAnotherNewUser("omar39", "secret-1");
        // Both users add each other, so each is the other's contact.
        AppTestSupport.addContact(omar, "nina39");
        AppTestSupport.sendFrom(nina, AppTestSupport.addContact(nina, "omar39"), "Kayak rental", "Two kayaks booked");
        // The sender has no other message, so the first row in the sender's table is the one just
        // sent; its local id is what ReactionOperations.create takes.
        long message = EldeNorOrm.messageModelAccess().getAll(nina.getUserId(), null, null, null, null, false).get(0).getLocalId();
        AppTestSupport.onBackground(() -> ReactionOperations.create(nina, TagModel.Reaction.HEART_EYES, message));
        // The sender syncs first to upload the reaction, and only then can the recipient's sync
        // download it.
        AppTestSupport.sync(nina);
        AppTestSupport.sync(omar);

        // The screen opened here must be the recipient's, so the reaction it shows belongs to
        // another member.
        MessageListFragment messages = AppTestSupport.openConversation(AppTestSupport.startMain(), "Kayak rental");
        AppTestSupport.waitUntil("the reaction shown", () -> messages.getView()
                .findViewById(R.id.reaction_count_container).getVisibility() == View.VISIBLE);
        messages.getView().findViewById(R.id.reaction_count_container).performClick();
        // "All (1)" means the reaction is counted once, even though both users have synced.
        AppTestSupport.waitUntil("the reaction listed once", () -> AppTestSupport.findText(messages.getView(), "All (1)") != null);
    }

    /** Long-press a message, "expire", pick tomorrow at this time: the message expires then, on the server too. */
    @Test
    public void setsExpiryOfMessage() throws Exception {
        MessageListFragment messages = AppTestSupport.openNewConversation("expire39", "expire39b", "Evening", "Door code 4711");
        SdkContext user = co.eldenor.android.messenger.main.MainApplication.getActiveUserContext();

        // The expire option is in the same options panel, so the long press comes first again.
        longPress(messages, "Door code 4711");
        messages.getView().findViewById(R.id.message_list_expire_container).performClick();
        AppTestSupport.pickTomorrowAtThisTime();

        // valid_until stays null until an expiry is set, so one row with a value means the chosen
        // time reached the local table.
        AppTestSupport.waitUntil("the expiry stored", () -> EldeNorOrm.messageModelAccess()
                .getAll(user.getUserId(), null, "valid_until IS NOT NULL", null, null, false).size() == 1);
        AppTestSupport.sync(user);
        // The server document is matched on _id against getId, so the check is about this very
        // message.
        String id = EldeNorOrm.messageModelAccess().getAll(user.getUserId(), null, "valid_until IS NOT NULL", null, null, false)
                .get(0).getId();
        // hasNonNull fails both when the server copy lacks valid_until and when it holds JSON
        // null.
        assertTrue(AppTestSupport.onServer("messages", "_id", id).hasNonNull("valid_until"));
    }

    /** Long-presses the message's text as the user does; returns the message's row. */
    private static View longPress(MessageListFragment messages, String text) throws InterruptedException {
        // The long click goes to the view that holds the text, where a finger would land.
        AppTestSupport.findText(messages.getView(), text).performLongClick();
        // Callers can tap an option right away because the panel is already visible when this
        // returns.
        AppTestSupport.waitUntil("the message options", () -> messages.getView()
                .findViewById(R.id.message_options_container).getVisibility() == View.VISIBLE);
        View row = AppTestSupport.findText(messages.getView(), text);
        // The loop climbs from the text view through its parents until the parent is
        // message_list_rv, so the view it stops on is the whole row, a direct child of the list.
        // This assumes the text sits inside that list.
        while (row.getParent() != messages.getView().findViewById(R.id.message_list_rv)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static int unreadCount(SdkContext user) {
        // Counts the user's rows whose unread column is 1; the other arguments are left null or
        // false.
        return EldeNorOrm.messageModelAccess().getAll(user.getUserId(), null, "unread = 1", null, null, false).size();
    }
}
