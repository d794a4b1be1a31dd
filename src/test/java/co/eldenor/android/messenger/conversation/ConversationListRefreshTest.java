/*
 * Checks that pull-to-refresh picks up a conversation that another user started, and lists it
 * exactly once. Carol's main screen is built before bob sends anything, so the new conversation
 * can only reach her list through the refresh that follows.
 */
package co.eldenor.android.messenger.conversation;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConversationListRefreshTest {

    /** Bob, a contact of Carol's, starts a conversation with her: her pull to refresh lists it, once. */
    @Test
    public void pullToRefreshFetchesNewConversations() throws Exception {
        SdkContext bob = AppTestSupport.logInNewUser("bob36", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol36", "secret-1");
        AppTestSupport.addContact(carol, "bob36");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);

        // Bob adds carol as a contact and sends in one call. The message text is what carol's list
        // is expected to show.
        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol36"), "Server news");

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // The spinner is shown as a real swipe would show it. The later wait checks that the
        // refresh handler clears it.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout has no public getter for its refresh listener, so the private
        // mListener field is read by reflection and onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        AppTestSupport.waitUntil("the new conversation listed", () -> AppTestSupport.findText(list, "Server news") != null);
        AppTestSupport.waitUntil("the spinner stops", () -> !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
        // Exactly one row, so the refresh must not add the conversation twice.
        assertEquals(1, list.getAdapter().getCount());
    }
}
