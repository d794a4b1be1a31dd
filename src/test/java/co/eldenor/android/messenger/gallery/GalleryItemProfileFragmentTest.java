/*
 * Exercises the details screen of a single sent image, reached from the media library through
 * MediaData.openDetails, which returns once the "Image" label shows. One test checks that the file
 * name, the type label and a user name appear. The other taps send on the details and expects the
 * conversation list in attachment mode, holding exactly one attachment.
 */
package co.eldenor.android.messenger.gallery;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class GalleryItemProfileFragmentTest {

    @Test
    public void tappingAThumbnailShowsTheAttachmentDetails() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("media-details", "secret-1");
        MediaData.sendImage(user, "media-details-peer", "Designs", "mockup.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        GalleryItemProfileFragment details = MediaData.openDetails(main);

        View view = details.getView();
        assertNotNull(AppTestSupport.findText(view, "mockup.png"));
        assertNotNull(AppTestSupport.findText(view, "Image"));
        assertNotNull(AppTestSupport.findText(view, "Test User"));
    }

    @Test
    public void sendingFromTheDetailsPicksAConversationForTheAttachment() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("media-forward", "secret-1");
        MediaData.sendImage(user, "media-forward-peer", "Invoices", "invoice.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GalleryItemProfileFragment details = MediaData.openDetails(main);

        details.getView().findViewById(R.id.send_doc_button).performClick();

        // The view is checked for null before findViewById, and isShown also needs every ancestor
        // visible, so an attachment bar that exists but is hidden keeps the wait going.
        AppTestSupport.waitUntil("the conversation list in attachment mode",
                () -> main.getTopFragment() instanceof ConversationListFragment
                        && main.getTopFragment().getView() != null
                        && main.getTopFragment().getView().findViewById(R.id.attachment_mode_layout).isShown());
        assertTrue(AttachmentHelper.hasAttachments());
        // Exactly one attachment is expected, the image from the details screen, so adding it
        // twice would fail here.
        assertEquals(1, AttachmentHelper.getAllAttachments(false).size());
    }
}
