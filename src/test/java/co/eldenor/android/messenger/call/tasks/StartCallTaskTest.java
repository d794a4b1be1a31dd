/*
 * Starts a call from an open conversation and checks both the screen and the server. The options
 * item with id 1 is selected on the conversation fragment and Telecom connects the outgoing call.
 * Once the call screen has a started call, the server must hold exactly one conference call for
 * the conversation. That call must be started by this user and have exactly one conference caller.
 */
package co.eldenor.android.messenger.call.tasks;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class StartCallTaskTest {

    /** "Start call" in a conversation: the call reaches the server and the call screen shows it. */
    @Test
    public void startCallShowsTheCallScreen() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("caller68");
        long conversation = CallTestSupport.conversationWith(sdk, "callee68");
        MainActivity main = CallTestSupport.openConversation(conversation);
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);

        // A fake item with id 1, passed straight to the fragment's handler without a shown menu.
        main.getTopFragment().onOptionsItemSelected(new RoboMenuItem(1));
        CallTestSupport.telecomConnectsOutgoingCall();

        AppTestSupport.waitUntil("the call screen", () -> main.getTopFragment() instanceof CallFragment
                && main.getConferenceViewManager().hasAnyCallStarted());
        List<ObjectNode> calls = CallTestSupport.onServer("conference_calls", "conversation",
                CallTestSupport.serverId(sdk, conversation));
        // Exactly one: a second call created for the same conversation fails here.
        assertEquals(1, calls.size());
        // path returns a missing node instead of null, so an absent started_by gives an empty
        // string and a plain assertion failure.
        assertEquals(own.getId(), calls.get(0).path("started_by").path("_id").asText());
        // Only the starting user is expected as a caller, since the other user is never made to
        // answer.
        assertEquals(1, CallTestSupport.onServer("conference_callers", "call", calls.get(0).get("_id").asText()).size());
    }
}
