/*
 * Drives one call from active to closed, playing Telecom's part through connection 0 of
 * EldeNorConnectionService and waiting on each result in turn. The hold must reach the CallPackage
 * before the disconnect. The call UI must be told the caller left before its JSON reply is fed
 * back. Only then can the call screen close and the server record the caller as left.
 */
package co.eldenor.android.messenger.call.fragments;

import android.telecom.Connection;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class CallFragmentTest {

    /**
     * In a call: the call bar counts the call, Telecom holds it, the system hangs it up; the call
     * UI is told, leaves, and the call screen closes.
     */
    @Test
    public void holdAndEndACall() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("talker73");
        long conversation = CallTestSupport.conversationWith(sdk, "other73");
        MainActivity main = CallTestSupport.inCall(sdk, conversation);
        CallPackage call = main.getConferenceViewManager().getConferenceView().getFirstCallPackage();
        // Takes connection 0 as this call's connection, so the code relies on one live connection
        // in the service at this point.
        Connection connection = EldeNorConnectionService.getConnections().get(0);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertNotNull(AppTestSupport.findText(main.findViewById(R.id.call_bar), "In Call"));
        // Obtained before the hold and the disconnect; the wait below reads only the newest entry
        // of this list.
        List<String> toCallUi = CallTestSupport.callUiListens();

        connection.onHold();
        AppTestSupport.waitUntil("the call on hold", call::isOnHold);

        connection.onDisconnect();
        String callerId = call.getConferenceCaller().getId();
        // The emptiness check comes first so get(size - 1) never runs on an empty list. The quoted
        // "left" matches the JSON string value, not any text that merely contains the word.
        AppTestSupport.waitUntil("the call UI told to leave", () -> !toCallUi.isEmpty()
                && toCallUi.get(toCallUi.size() - 1).contains(callerId)
                && toCallUi.get(toCallUi.size() - 1).contains("\"left\""));
        // Plays the call UI's answer: a conference_callers entry with the same caller id and
        // status left, built by hand as JSON.
        CallTestSupport.callUiSyncs("{\"conference_callers\":[{\"_id\":\"" + callerId + "\",\"status\":\"left\"}]}");

        AppTestSupport.waitUntil("the call screen closed", () -> !(main.getTopFragment() instanceof CallFragment));
        // path("status").asText() gives an empty string when the field is absent, so a missing
        // status keeps the wait polling instead of throwing.
        AppTestSupport.waitUntil("the caller left on the server", () -> "left".equals(CallTestSupport
                .onServer("conference_callers", "_id", callerId).get(0).path("status").asText()));
    }
}
