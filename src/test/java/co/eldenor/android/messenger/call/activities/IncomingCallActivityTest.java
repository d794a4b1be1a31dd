/*
 * Tests the full-screen incoming call screen. Each test sets up a new callee and caller with
 * ringingNewUser, so each uses its own accounts. It then presses one of the screen's buttons and
 * checks its effect on the app: the started activity, or the screen finishing. Finally it checks
 * the server's conference_callers entry for the callee's own conference user. callerStatus waits
 * until the server has a caller entry referring to that conference user, then returns the status
 * of the first such entry. The logins differ between tests, and so do the expected statuses,
 * accepted and rejected.
 */
package co.eldenor.android.messenger.call.activities;

import android.content.Intent;
import android.widget.TextView;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class IncomingCallActivityTest {

    /**
     * The incoming call's full-screen screen shows who calls; "answer" opens the app to answer and
     * the server learns that the user accepted.
     */
    @Test
    public void answerFromFullScreen() throws Exception {
        IncomingCallActivity screen = CallTestSupport.ringingNewUser("callee71", "caller71");
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(MainApplication.getActiveUserContext());
        assertEquals("Test User", ((TextView) screen.findViewById(R.id.nameTV)).getText().toString());

        screen.findViewById(R.id.accept_call_button).performClick();

        // Accepting hands the call to MainActivity, started with ACTION_ANSWER, rather than
        // answering on this screen.
        Intent answer = AppTestSupport.nextStartedActivity(screen);
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(Intent.ACTION_ANSWER, answer.getAction());
        assertEquals("accepted", callerStatus(own));
    }

    /** "Decline" closes the screen and the server learns that the user rejected the call. */
    @Test
    public void rejectFromFullScreen() throws Exception {
        IncomingCallActivity screen = CallTestSupport.ringingNewUser("decliner71", "caller71b");
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(MainApplication.getActiveUserContext());

        screen.findViewById(R.id.end_call_button).performClick();

        // Declining finishes the screen; the server status is checked only after that.
        AppTestSupport.waitUntil("the screen closed", screen::isFinishing);
        assertEquals("rejected", callerStatus(own));
    }

    private static String callerStatus(ConferenceUserModel own) throws InterruptedException {
        AppTestSupport.waitUntil("the user's caller on the server",
                () -> !CallTestSupport.onServer("conference_callers", "user", own.getId()).isEmpty());
        return CallTestSupport.onServer("conference_callers", "user", own.getId()).get(0).path("status").asText();
    }
}
