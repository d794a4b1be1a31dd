/*
 * Covers creating a conversation through NewConversationActivity, started from the main screen's
 * floating button. Each test records the intent MainActivity started for a result, then pauses and
 * stops MainActivity. It builds the new activity from that intent, searches for and picks the
 * contact, fills in the subject and message, and sends. The first test sends the result back to
 * MainActivity and checks that the new conversation opens. The second sets an expiry on the first
 * message and checks that the server copy has a valid_until value.
 */
package co.eldenor.android.messenger.conversation;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewConversationActivityTest {

    @Test
    public void startsConversationFromListAndOpensIt() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("bob37", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol37", "secret-1");
        AppTestSupport.addContact(carol, "bob37");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The floating button is pressed only once the conversation list is on top.
        AppTestSupport.waitUntil("conversation list", () -> main.getTopFragment() instanceof ConversationListFragment);

        main.findViewById(R.id.fab_conversation).performClick();
        // Robolectric records activities started for a result rather than running them. The
        // recorded intent is used both to build the new activity and to send its result back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Pausing and stopping main mirrors it leaving the foreground, so restart() below is a
        // valid lifecycle step.
        controller.pause().stop();
        NewConversationActivity activity = Robolectric.buildActivity(NewConversationActivity.class,
                started.intent).setup().get();
        ((EditText) activity.findViewById(R.id.sdv_searchView)).setText("Test");
        ListView contacts = activity.findViewById(R.id.contact_list);
        // The search text "Test" must bring up bob's row, which shows "Test User". The adapter is
        // null until the list has loaded.
        AppTestSupport.waitUntil("bob in the contact list",
                () -> contacts.getAdapter() != null && AppTestSupport.findText(contacts, "Test User") != null);
        // Picks the first and only matching row. The view and row id arguments are not given.
        contacts.performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.conversation_subject_et)).setText("Lunch");
        ((EditText) activity.findViewById(R.id.message_edit)).setText("Hello Bob");
        activity.findViewById(R.id.send_btn).performClick();
        // The result is read only after the activity is finishing, that is, after the send has
        // gone through.
        AppTestSupport.waitUntil("the new conversation screen closes", activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is returned only if the result carries no new conversation id.
        long conversationId = result.getLongExtra(NewConversationActivity.NEW_CONVERSATION_ID, -1);
        // The result is delivered between restart and start, the same order in which Android calls
        // onActivityResult before the activity resumes.
        controller.restart();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        controller.start().resume().postResume();
        AppTestSupport.waitUntil("the conversation opens", () -> main.getTopFragment() instanceof MessageListFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Hello Bob") != null);
        // The conversation that opens must be the one whose id the new screen returned.
        assertEquals(conversationId, (long) ((MessageListFragment) main.getTopFragment()).getConversationId());
    }

    /** A new conversation whose first message the user set to expire tomorrow: the message is sent with that expiry. */
    @Test
    public void startsConversationWithExpiringMessage() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("bob37e", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol37e", "secret-1");
        AppTestSupport.addContact(carol, "bob37e");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppTestSupport.waitUntil("conversation list", () -> main.getTopFragment() instanceof ConversationListFragment);

        main.findViewById(R.id.fab_conversation).performClick();
        // Only the intent is needed here, since no result is sent back in this test.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        NewConversationActivity activity = Robolectric.buildActivity(NewConversationActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.sdv_searchView)).setText("Test");
        ListView contacts = activity.findViewById(R.id.contact_list);
        AppTestSupport.waitUntil("bob in the contact list",
                () -> contacts.getAdapter() != null && AppTestSupport.findText(contacts, "Test User") != null);
        contacts.performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.conversation_subject_et)).setText("Keys");
        // Opens the expiry picker, and the helper on the next line picks the same time one day
        // ahead.
        activity.findViewById(R.id.expiration_btn).performClick();
        AppTestSupport.pickTomorrowAtThisTime();
        ((EditText) activity.findViewById(R.id.message_edit)).setText("Under the mat");
        activity.findViewById(R.id.send_btn).performClick();
        AppTestSupport.waitUntil("the new conversation screen closes", activity::isFinishing);

        // Waits for exactly one local message with this text that is marked sent (sent = 1).
        AppTestSupport.waitUntil("the message sent", () -> EldeNorOrm.messageModelAccess().getAll(carol.getUserId(),
                null, "plain_content = ? AND sent = 1", new String[]{"Under the mat"}, null, false).size() == 1);
        // Reads the same message again without the sent filter to get the id that the server
        // lookup below uses as _id.
        String id = EldeNorOrm.messageModelAccess().getAll(carol.getUserId(), null, "plain_content = ?",
                new String[]{"Under the mat"}, null, false).get(0).getId();
        // hasNonNull fails if valid_until is missing or JSON null.
        assertTrue("the message carries its expiry on the server",
                AppTestSupport.onServer("messages", "_id", id).hasNonNull("valid_until"));
    }
}
