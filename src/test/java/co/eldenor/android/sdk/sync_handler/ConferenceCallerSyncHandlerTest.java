package co.eldenor.android.sdk.sync_handler;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.activities.IncomingCallActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ConferenceCallerSyncHandlerTest {

    /** The user answers the call on another of their devices: this one stops ringing. */
    @Test
    public void answeredOnAnotherDevice() throws Exception {
        IncomingCallActivity screen = CallTestSupport.ringingNewUser("two-devices", "caller-d");
        SdkContext sdk = MainApplication.getActiveUserContext();
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);
        // The ringing call is the only one on the server.
        String callId = AppTestSupport.server().entities("conference_calls").get(0).get("_id").asText();

        // Creates a second client owned by the same user, so the answer below comes from a device
        // other than this one. addEntity returns the stored copy, which carries the _id read on
        // the answer's client link.
        ObjectNode otherDevice = JsonNodeFactory.instance.objectNode();
        otherDevice.putObject("owner").put("_id", sdk.getUserId());
        otherDevice = AppTestSupport.server().addEntity("clients", otherDevice);
        // The answer links the ringing call, the user's own conference user and that other client,
        // with status accepted.
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        answer.putObject("call").put("_id", callId);
        answer.putObject("user").put("_id", own.getId());
        answer.putObject("client").put("_id", otherDevice.get("_id").asText());
        answer.put("status", "accepted");
        AppTestSupport.server().addEntity("conference_callers", answer);

        CallTestSupport.syncUntil(sdk, "the ringing screen closed", screen::isFinishing);
    }

    /** The caller joins the ringing call from another of their devices: this one keeps ringing. */
    @Test
    public void callerJoinsFromAnotherDevice() throws Exception {
        CallTestSupport.ringingNewUser("still-ringing", "caller-g");
        SdkContext sdk = MainApplication.getActiveUserContext();
        // Takes the first joined conference_callers record on the server and copies it, so the
        // original stays untouched.
        ObjectNode joined = CallTestSupport.onServer("conference_callers", "status", "joined").get(0).deepCopy();
        // The copy is stored without the original's _id. The id addEntity returns is the one then
        // looked up locally.
        joined.remove("_id");
        String callerId = AppTestSupport.server().addEntity("conference_callers", joined).get("_id").asText();

        CallTestSupport.syncUntil(sdk, "the caller's second device synced", () -> {
            ConferenceCallerModel caller = EldeNorOrm.conferenceCallerModelAccess().get(sdk.getUserId(), callerId);
            // A null model means the sync has not brought the record yet. It counts only once its
            // event type is conference_caller_synced.
            return caller != null && "conference_caller_synced".equals(caller.getCallerEventType());
        });
        // After that sync the incoming-call notification must still be shown, so the joined record
        // from the caller's other device did not stop the ringing.
        assertNotNull(CallTestSupport.shownIncomingCallNotification());
    }
}
