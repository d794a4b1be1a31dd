/*
 * Puts the app in a call and backs out of the call screen to the conversation. The call bar must
 * then be visible over the conversation, and a tap on it must bring the call screen back.
 */
package co.eldenor.android.messenger.call.views;

import android.view.View;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class CallBarViewTest {

    /** Leaving the call screen during a call shows the call bar; a tap on it returns to the call. */
    @Test
    public void callBarReturnsToTheCall() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("talker74");
        long conversation = CallTestSupport.conversationWith(sdk, "other74");
        MainActivity main = CallTestSupport.inCall(sdk, conversation);

        main.onBackPressed();
        // Looked up once; this same view instance must become visible and is the one clicked
        // later.
        View callBar = main.findViewById(R.id.call_bar);
        // Both must hold at once: the conversation fragment on top and the bar visible.
        AppTestSupport.waitUntil("the conversation with the call bar", () -> main.getTopFragment() instanceof MessageListFragment
                && callBar.getVisibility() == View.VISIBLE);

        // Clicks the bar view itself; the wait passes once a CallFragment is on top again.
        callBar.performClick();
        AppTestSupport.waitUntil("the call screen again", () -> main.getTopFragment() instanceof CallFragment);
    }
}
