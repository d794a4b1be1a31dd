package co.eldenor.android.messenger.message.fragments;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    @Test
    public void readsConversationAndMarksItRead() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SdkContext bob = AppTestSupport.logInNewUser("bob39", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol39", "secret-1");
        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol39"), "Lunch", "Noon?", "At the usual place");
        AppTestSupport.sync(carol);
        assertEquals(2, unreadCount(carol));

        MainActivity main = AppTestSupport.startMain();
        ListView list = main.findViewById(R.id.list_view);
        AppTestSupport.waitUntil("the conversation listed", () -> AppTestSupport.rowWith(list, "subject", "Lunch") >= 0);
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "subject", "Lunch"));

        AppTestSupport.waitUntil("the messages shown", () -> main.getTopFragment() instanceof MessageListFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Noon?") != null
                && AppTestSupport.findText(main.getTopFragment().getView(), "At the usual place") != null);
        AppTestSupport.waitUntil("the messages marked read", () -> unreadCount(carol) == 0);
    }

    private static int unreadCount(SdkContext user) {
        return EldeNorOrm.messageModelAccess().getAll(user.getUserId(), null, "unread = 1", null, null, false).size();
    }
}
