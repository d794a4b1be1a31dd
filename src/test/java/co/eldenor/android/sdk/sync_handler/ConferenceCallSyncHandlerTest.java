package co.eldenor.android.sdk.sync_handler;

import android.app.NotificationManager;
import android.content.Context;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.activities.IncomingCallActivity;
import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.sdk.context.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ConferenceCallSyncHandlerTest {

    /** The caller hangs up before the user answers: the ringing stops everywhere in the app. */
    @Test
    public void callerHangsUpWhileRinging() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("missed-e");
        long conversation = CallTestSupport.conversationWith(sdk, "caller-e");
        AppTestSupport.startMain();
        CallTestSupport.ownConferenceUser(sdk);
        IncomingCallActivity screen = CallTestSupport.ringingScreenFor(sdk, "caller-e", conversation);

        CallTestSupport.callFinished(CallTestSupport.onServer("conference_calls", "conversation",
                CallTestSupport.serverId(sdk, conversation)).get(0));

        CallTestSupport.syncUntil(sdk, "the ringing screen closed", screen::isFinishing);
        assertTrue(EldeNorConnectionService.getConnections().isEmpty());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "incoming_calls_notification_id".equals(n.getChannelId())).count());
    }
}
