/*
 * Checks that starting a new conversation with a contact who already shares one offers that
 * existing conversation. Picking the offered conversation must close the screen with RESULT_OK and
 * hand back its id instead of creating a new conversation.
 */
package co.eldenor.android.messenger.conversation;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;

import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExistingConversationTest {

    @Test
    public void offersExistingConversationWithSameMember() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("bob38", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol38", "secret-1");
        ContactModel bob = AppTestSupport.addContact(carol, "bob38");
        // startConversation returns the local conversation id that the result is compared with at
        // the end.
        long existing = AppTestSupport.startConversation("Plans", "Hi", bob);

        // The contact's local id is cast so the extra is stored as a long, alongside the signed-in
        // user's sdk id.
        Intent intent = new Intent().putExtra("sdk_user_id", carol.getUserId())
                .putExtra(NewConversationActivity.CONTACT_ID, (long) bob.getLocalId());
        // The intent is pointed at NewConversationActivity in the test application before the
        // activity is built from it.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), NewConversationActivity.class);
        NewConversationActivity activity = Robolectric.buildActivity(NewConversationActivity.class, intent)
                .setup().get();
        RecyclerView existingList = activity.findViewById(R.id.existing_conversations_rv);
        AppTestSupport.waitUntil("the existing conversation is offered",
                () -> AppTestSupport.findText(existingList, "Plans") != null);
        // Plans is the only conversation offered, so the first child is its row.
        existingList.getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 is returned only when the result carries no id extra.
        assertEquals(existing, shadowOf(activity).getResultIntent()
                .getLongExtra(NewConversationActivity.EXISTING_CONVERSATION_ID, -1));
    }
}
