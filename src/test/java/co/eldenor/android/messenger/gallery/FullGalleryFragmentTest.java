/*
 * Sends one image into a new conversation, opens the media library from the drawer and checks that
 * the conversation's subject is shown. The wait needs both the library fragment on top and a
 * visible thumbnail, so the subject is looked up only once images are laid out.
 */
package co.eldenor.android.messenger.gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class FullGalleryFragmentTest {

    @Test
    public void theMediaLibraryShowsImagesByConversation() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("media-browse", "secret-1");
        MediaData.sendImage(user, "media-browse-peer", "Trip photos", "beach.png");
        // The activity is built only after the image is sent, so the library opens with the
        // attachment already stored locally.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppTestSupport.openFromDrawer(main, R.id.navigation_item_media_library);

        AppTestSupport.waitUntil("the conversation's images", () -> main.getTopFragment() instanceof FullGalleryFragment
                && MediaData.firstThumb(main) != null);
        assertNotNull(AppTestSupport.findText(main.getTopFragment().getView(), "Trip photos"));
    }
}
