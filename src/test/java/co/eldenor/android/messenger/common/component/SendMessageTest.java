/*
 * Exercises the message composer of a conversation: keeping a draft across leaving and reopening,
 * sending with an expiry, and removing an attachment before sending. Each test opens a new
 * conversation through AppTestSupport with its own logins. It reads the logged-in user from
 * MainApplication to query the local message and attachment tables. attachFile stands in for the
 * system file picker: it writes a file, turns it into a content URI and returns it as the activity
 * result.
 */
package co.eldenor.android.messenger.common.component;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class SendMessageTest {

    @Test
    public void keepsDraftThenSends() throws Exception {
        MessageListFragment conversation = AppTestSupport.openNewConversation("carol40", "bob40", "Lunch", "Noon?");
        // The host activity, needed for the back press and for reopening the conversation.
        MainActivity main = (MainActivity) conversation.requireActivity();
        SdkContext carol = MainApplication.getActiveUserContext();
        ((EditText) conversation.getView().findViewById(R.id.message_edit)).setText("See you there");
        // Leaves the conversation with text still in the composer, which is the step the draft
        // must survive.
        main.onBackPressed();
        AppTestSupport.waitUntil("back on the list", () -> main.getTopFragment() instanceof ConversationListFragment);

        // The waits below read the composer of this reopened fragment, not the one the text was
        // typed into.
        MessageListFragment reopened = AppTestSupport.openConversation(main, "Lunch");
        EditText composer = reopened.getView().findViewById(R.id.message_edit);
        AppTestSupport.waitUntil("the draft restored", () -> "See you there".equals(composer.getText().toString()));
        reopened.getView().findViewById(R.id.send_btn).performClick();

        // All three must hold together: the composer cleared, the text in the list, and exactly
        // one sent row with that content, so a message stored twice also fails.
        AppTestSupport.waitUntil("the message listed and sent", () -> composer.getText().length() == 0
                && AppTestSupport.findText(reopened.getView().findViewById(R.id.message_list_rv), "See you there") != null
                && EldeNorOrm.messageModelAccess().getAll(carol.getUserId(), null, "plain_content = ? AND sent = 1",
                        new String[]{"See you there"}, null, false).size() == 1);
    }

    /** The expiry button, then tomorrow at this time, then send: the message goes out with that expiry. */
    @Test
    public void sendsMessageThatExpires() throws Exception {
        MessageListFragment conversation = AppTestSupport.openNewConversation("carol40b", "bob40b", "Keys", "Hello");
        SdkContext carol = MainApplication.getActiveUserContext();

        conversation.getView().findViewById(R.id.expiration_btn).performClick();
        // Only the presence of valid_until is checked below, not the time that was picked.
        AppTestSupport.pickTomorrowAtThisTime();
        ((EditText) conversation.getView().findViewById(R.id.message_edit)).setText("Under the mat");
        conversation.getView().findViewById(R.id.send_btn).performClick();

        AppTestSupport.waitUntil("the message sent with its expiry", () -> EldeNorOrm.messageModelAccess().getAll(
                carol.getUserId(), null, "plain_content = ? AND sent = 1 AND valid_until IS NOT NULL",
                new String[]{"Under the mat"}, null, false).size() == 1);
    }

    /** The file button, a file attached, then its preview tapped and "yes": the attachment is gone from the draft. */
    @Test
    public void removesPendingAttachment() throws Exception {
        MessageListFragment conversation = AppTestSupport.openNewConversation("carol40d", "bob40d", "Photos", "Hello");
        SdkContext carol = MainApplication.getActiveUserContext();
        attachFile(conversation, "draft.txt");

        // The preview is a placeholder until the attachment is saved; a tap on it does nothing.
        AppTestSupport.waitUntil("the dismiss prompt", () -> {
            conversation.getView().findViewById(R.id.attachments_list).findViewById(R.id.attachments_image).performClick();
            // Checks for the androidx AlertDialog type because that is the type the cast below
            // needs.
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Queries every attachment of the user, so it relies on this draft's attachment being the
        // only one.
        AppTestSupport.waitUntil("the attachment removed", () -> EldeNorOrm.messageAttachmentModelAccess()
                .getAll(carol.getUserId(), null, null, null, null, false).isEmpty());
    }

    /**
     * Taps the file button and picks a new file `name` in the device picker, which hands back a content URI (here
     * one of the app's own file provider); waits until the draft has it attached.
     */
    private static void attachFile(MessageListFragment conversation, String name) throws Exception {
        MainActivity main = (MainActivity) conversation.getActivity();
        // The file must lie under a path the provider shares, or getUriForFile throws
        // IllegalArgumentException.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(file.toPath(), "milk, bread".getBytes(StandardCharsets.UTF_8));
        // The authority string must match the app's declared file provider for the URI to be
        // built.
        Uri picked = FileProvider.getUriForFile(main, "co.eldenor.messenger.provider.fileprovider", file);

        conversation.getView().findViewById(R.id.file_btn).performClick();
        // Takes the request the tap started; the ACTION_GET_CONTENT check confirms the tap opened
        // a content picker.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answers with the same intent so Robolectric routes the result to the matching request,
        // carrying the file's URI as data.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Exactly one attachment, counted for the active user rather than for a context passed in.
        AppTestSupport.waitUntil("the file attached to the draft", () -> EldeNorOrm.messageAttachmentModelAccess()
                .getAll(MainApplication.getActiveUserContext().getUserId(), null, null, null, null, false).size() == 1);
    }
}
