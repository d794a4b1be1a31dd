/*
 * Makes a group with one contact and a conversation addressed to that group, then goes from the
 * group's profile to its conversation list and opens the conversation by subject. It passes only
 * if the message list that opens belongs to the id the creation returned.
 */
package co.eldenor.android.messenger.groups.conversations;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.groups.GroupTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class GroupConversationListFragmentTest {

    @Test
    public void opensConversationOfGroup() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-nia", "secret-1");
        AppTestSupport.createUser("pp-oli", "secret-1");
        long group = GroupTestSupport.createGroup("Painters", AppTestSupport.addContact(sdk, "pp-oli"));
        long conversation = GroupTestSupport.startGroupConversation("Exhibition", group, "Painters");
        MainActivity main = AppTestSupport.startMain();
        GroupTestSupport.openGroupProfile(main, "Painters").getView()
                .findViewById(R.id.group_conversation_list_button).performClick();
        AppTestSupport.waitUntil("group conversations", () -> main.getTopFragment() instanceof GroupConversationListFragment);
        ListView list = main.getTopFragment().getView().findViewById(R.id.group_conversation_list);
        // The row is waited for, since rows fill in after the fragment is already on top.
        AppTestSupport.waitUntil("conversation listed", () -> AppTestSupport.rowWith(list, "subject", "Exhibition") >= 0);

        // The row index is looked up again at click time, not kept from the wait.
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "subject", "Exhibition"));

        AppTestSupport.waitUntil("conversation", () -> main.getTopFragment() instanceof MessageListFragment);
        // getConversationId gives a Long, so the expected id is boxed for assertEquals to compare
        // objects.
        assertEquals(Long.valueOf(conversation), ((MessageListFragment) main.getTopFragment()).getConversationId());
    }
}
