/*
 * Joins a call another user already started, instead of starting a new one. After the incoming
 * call syncs in, the local ConferenceCallModel of the conversation's active call is kept. Options
 * item 2 is selected and Telecom connects the outgoing call. The wait then needs the call screen
 * to have started that exact call, by its local id. On the server, this user's conference caller
 * must point to the same call id that callFrom created.
 */
package co.eldenor.android.messenger.call.tasks;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class JoinCallTaskTest {

    /** "Join call" in a conversation with a call going on: the user joins that call. */
    @Test
    public void joinTheOngoingCall() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("joiner69");
        long conversation = CallTestSupport.conversationWith(sdk, "host69");
        MainActivity main = CallTestSupport.openConversation(conversation);
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);
        ObjectNode call = CallTestSupport.callFrom("host69", CallTestSupport.serverId(sdk, conversation));
        // A one-element array, because the lambda can only capture effectively final locals; the
        // wait condition stores the found call in it.
        ConferenceCallModel[] ongoing = new ConferenceCallModel[1];
        // The assignment runs inside the condition, so once the wait returns, ongoing[0] holds the
        // non-null result of the last lookup.
        CallTestSupport.syncUntil(sdk, "the ongoing call", () -> (ongoing[0] = EldeNorOrm.conferenceCallModelAccess()
                .getActiveConferenceCall(sdk, CallTestSupport.PROVIDER, conversation)) != null);

        main.getTopFragment().onOptionsItemSelected(new RoboMenuItem(2));
        CallTestSupport.telecomConnectsOutgoingCall();

        // hasCallStarted with the kept local id proves the existing call was joined, not that some
        // new call was started.
        AppTestSupport.waitUntil("the joined call on the call screen", () -> main.getTopFragment() instanceof CallFragment
                && main.getConferenceViewManager().hasCallStarted(ongoing[0].getLocalId()));
        ObjectNode caller = CallTestSupport.onServer("conference_callers", "user", own.getId()).get(0);
        // Compares the server id from callFrom with the call nested in the caller entry. path
        // yields an empty string for a missing field, so a caller without a call fails the
        // assertion rather than throwing.
        assertEquals(call.get("_id").asText(), caller.path("call").path("_id").asText());
    }
}
