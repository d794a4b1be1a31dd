/*
 * Checks that a finished call reaches the call history screen the way a user gets there. A call
 * from the other user is set up for the conversation's server id and marked finished. Sync then
 * runs until the local conference call table holds a finished row. The conversation profile is
 * opened through options item 3, its call history button is tapped, and the check waits for the
 * list to show the expected texts.
 */
package co.eldenor.android.messenger.call.fragments;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.conversation.profile.ConversationProfileFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class CallHistoryFragmentTest {

    /** The conversation profile's call history lists the conversation's calls: who started them and how they ended. */
    @Test
    public void callHistoryListsTheCalls() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("viewer76");
        long conversation = CallTestSupport.conversationWith(sdk, "host76");
        MainActivity main = CallTestSupport.openConversation(conversation);
        ObjectNode call = CallTestSupport.callFrom("host76", CallTestSupport.serverId(sdk, conversation));
        CallTestSupport.callFinished(call);
        // The query counts every finished conference call of this user, not only this
        // conversation's.
        CallTestSupport.syncUntil(sdk, "the finished call", () -> !EldeNorOrm.conferenceCallModelAccess().getAll(
                sdk.getUserId(), null, "status = ?", new String[]{"finished"}, null, false).isEmpty());

        // Calls onOptionsItemSelected on the fragment directly with a fake item of id 3, so no
        // menu has to be inflated or shown.
        main.getTopFragment().onOptionsItemSelected(new RoboMenuItem(3));
        AppTestSupport.waitUntil("the conversation profile", () -> main.getTopFragment() instanceof ConversationProfileFragment);
        main.getTopFragment().getView().findViewById(R.id.call_history_button).performClick();

        // The instanceof check comes first, so both texts are searched only in the call history
        // view and never in the profile screen still on top.
        AppTestSupport.waitUntil("the call in the call history", () -> main.getTopFragment() instanceof CallHistoryFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Test User") != null
                && AppTestSupport.findText(main.getTopFragment().getView(), "finished") != null);
    }
}
