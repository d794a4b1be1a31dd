/*
 * Checks that text shared into the app from another app goes into the composer of the conversation
 * picked from the list. A conversation "Lunch" between Carol and Bob is set up first; a text share
 * intent then starts the main screen, which lists conversations to share to.
 */
package co.eldenor.android.messenger.main;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    @Test
    public void sharedTextGoesToChosenConversation() throws Exception {
        AppTestSupport.startServer();
        // Bob is only created on the server and not logged in, so Carol remains the user the app
        // runs as.
        AppTestSupport.createUser("bob34", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol34", "secret-1");
        AppTestSupport.startConversation("Lunch", "Noon?", AppTestSupport.addContact(carol, "bob34"));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "See this article");
        // The share intent is the launch intent, so the main screen starts in the mode that waits
        // for a conversation to share to.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        ListView list = main.findViewById(R.id.list_view);
        AppTestSupport.waitUntil("the list waits for a conversation to share to",
                () -> main.findViewById(R.id.attachment_mode_layout).isShown()
                        && AppTestSupport.rowWith(list, "subject", "Lunch") >= 0);
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "subject", "Lunch"));

        // The composer is filled after the fragment appears, so the test waits for any text before
        // comparing it exactly.
        AppTestSupport.waitUntil("the shared text in the composer", () -> main.getTopFragment() instanceof MessageListFragment
                && ((EditText) main.getTopFragment().getView().findViewById(R.id.message_edit)).getText().length() > 0);
        assertEquals("See this article",
                ((EditText) main.getTopFragment().getView().findViewById(R.id.message_edit)).getText().toString());
    }
}
