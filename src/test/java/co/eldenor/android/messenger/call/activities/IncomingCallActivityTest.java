package co.eldenor.android.messenger.call.activities;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.messenger.R;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class IncomingCallActivityTest {

    /**
     * The incoming call's full-screen screen shows who calls; "answer" opens the app to answer and
     * the server learns that the user accepted.
     */
    @Test
    public void answerFromFullScreen() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("callee71");
        long conversation = CallTestSupport.conversationWith(sdk, "caller71");
        AppTestSupport.startMain();
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);
        Notification notification = CallTestSupport.incomingCallFrom(sdk, "caller71", conversation);

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                CallTestSupport.intentOf(notification.fullScreenIntent)).setup().get();
        assertEquals("Test User", ((TextView) screen.findViewById(R.id.nameTV)).getText().toString());
        screen.findViewById(R.id.accept_call_button).performClick();

        Intent answer = AppTestSupport.nextStartedActivity(screen);
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(Intent.ACTION_ANSWER, answer.getAction());
        AppTestSupport.waitUntil("the accepted caller on the server",
                () -> !CallTestSupport.onServer("conference_callers", "user", own.getId()).isEmpty());
        ObjectNode caller = CallTestSupport.onServer("conference_callers", "user", own.getId()).get(0);
        assertEquals("accepted", caller.path("status").asText());
    }
}
