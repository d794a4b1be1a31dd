/*
 * Brings a new user to a ringing incoming-call screen and marks the server's only conference call
 * finished. It syncs until that screen is finishing. It then requires that no connection is left
 * in EldeNorConnectionService and that no notification remains on the incoming-call channel.
 */
package co.eldenor.android.sdk.sync_handler;

import android.app.NotificationManager;
import android.content.Context;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.activities.IncomingCallActivity;
import co.eldenor.android.messenger.main.MainApplication;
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
        IncomingCallActivity screen = CallTestSupport.ringingNewUser("missed-e", "caller-e");
        SdkContext sdk = MainApplication.getActiveUserContext();

        // The ringing call is the only one on the server.
        CallTestSupport.callFinished(AppTestSupport.server().entities("conference_calls").get(0));

        // The screen's isFinishing is the condition syncUntil waits on, so the test does not rest
        // on how many syncs it takes for the finished call to arrive.
        CallTestSupport.syncUntil(sdk, "the ringing screen closed", screen::isFinishing);
        assertTrue(EldeNorConnectionService.getConnections().isEmpty());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications whose channel id is incoming_calls_notification_id count.
        // Notifications on other channels may remain.
        assertEquals(0, shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "incoming_calls_notification_id".equals(n.getChannelId())).count());
    }
}
