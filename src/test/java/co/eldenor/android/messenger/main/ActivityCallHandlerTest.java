/*
 * Tests how the main screen handles calls: answering from the incoming-call notification,
 * answering in the system call UI while the app is in the background, and ending all calls when
 * Back leaves the app. Each test logs in a user with calls, opens a conversation with a peer and
 * checks both the app's screens and the call records on the server. The peer names differ per test
 * so that one test's users and calls never match another's.
 */
package co.eldenor.android.messenger.main;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.telecom.Connection;
import android.view.KeyEvent;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ActivityCallHandlerTest {

    /** "Accept" on the incoming call notification brings the app up on the call screen. */
    @Test
    public void answerFromTheNotification() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("callee72");
        long conversation = CallTestSupport.conversationWith(sdk, "caller72");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);
        // The own conference user is fetched before the call comes in, so that its id can be
        // matched against the server's caller record afterwards.
        Notification notification = CallTestSupport.incomingCallFrom(sdk, "caller72", conversation);

        Intent accept = CallTestSupport.intentOf(notification.actions[1].actionIntent);
        // The activity is paused before the intent is delivered and resumed after it, in the same
        // order as a running activity receives a new intent on a device.
        app.pause().newIntent(accept).resume();

        MainActivity main = app.get();
        // The call id comes from the accept intent itself, so the check follows whichever call the
        // notification was for.
        long callId = accept.getLongExtra("EXTRAS_CALL_ID", -1);
        AppTestSupport.waitUntil("the answered call on the call screen", () -> main.getTopFragment() instanceof CallFragment
                && main.getConferenceViewManager().hasCallStarted(callId));
        // Besides the screen, the server must have this user's caller record marked "accepted",
        // which shows that answering reached the server and not only the UI.
        assertEquals("accepted", CallTestSupport.onServer("conference_callers", "user", own.getId())
                .get(0).path("status").asText());
    }

    /** Answering in the system call UI while no screen of the app is up brings the app forward on the call. */
    @Test
    public void answerWithTheAppInTheBackground() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("callee73");
        long conversation = CallTestSupport.conversationWith(sdk, "caller73");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        CallTestSupport.ownConferenceUser(sdk);
        // Pausing and stopping before the call arrives puts the app in the background, so no
        // screen of it is up when the call is answered.
        app.pause().stop();
        CallTestSupport.callFrom("caller73", CallTestSupport.serverId(sdk, conversation));
        // The app reaches the telecom layer only after a sync, so the test syncs until the system
        // lists an incoming call.
        CallTestSupport.syncUntil(sdk, "the incoming call", () -> !CallTestSupport.telecom().getAllIncomingCalls().isEmpty());
        Connection ringing = CallTestSupport.telecomRingsIncomingCall();

        // Earlier starts are cleared so that only activities started because of the answer are
        // looked at.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ringing.onAnswer();

        // A one-element array holds the found intent because the lambda can only capture
        // effectively final locals.
        Intent[] answer = new Intent[1];
        AppTestSupport.waitUntil("the app started on the answered call", () -> {
            Intent started;
            // Every queued start is drained on each poll, and any ACTION_ANSWER intent among them
            // is kept, so unrelated starts before or after it do not hide it.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_ANSWER.equals(started.getAction())) {
                    answer[0] = started;
                }
            }
            return answer[0] != null;
        });
        assertEquals(MainActivity.class.getName(), answer[0].getComponent().getClassName());
    }

    /** Back on the conversation list during a call asks, then ends the calls and leaves. */
    @Test
    public void endAllCallsWhenLeaving() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("leaver75");
        long conversation = CallTestSupport.conversationWith(sdk, "other75");
        // Opening the conversation list from the drawer during the call must leave it as the only
        // back stack entry; only then does Back leave the app and so raise the question.
        MainActivity main = CallTestSupport.inCall(sdk, conversation);
        CallPackage call = main.getConferenceViewManager().getConferenceView().getFirstCallPackage();
        AppTestSupport.openFromDrawer(main, co.eldenor.messenger.R.id.navigation_item_conversations);
        AppTestSupport.waitUntil("the conversation list alone", () -> main.getTopFragment() instanceof ConversationListFragment
                && main.getSupportFragmentManager().getBackStackEntryCount() == 1);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End all calls?", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // The positive button confirms ending the calls; the app must finish and the server must
        // mark the call "finished" and this user's caller record "left".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitUntil("the app leaving", main::isFinishing);
        AppTestSupport.waitUntil("the call finished on the server", () -> "finished".equals(CallTestSupport
                .onServer("conference_calls", "_id", call.getConferenceCall().getId()).get(0).path("status").asText()));
        assertEquals("left", CallTestSupport.onServer("conference_callers", "_id", call.getConferenceCaller().getId())
                .get(0).path("status").asText());
    }
}
