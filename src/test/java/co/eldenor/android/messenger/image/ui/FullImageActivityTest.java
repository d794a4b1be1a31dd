/*
 * Checks that the full-screen button on an image's details opens the image viewer on that same
 * attachment. A user is logged in and sends one image, then the main screen opens the image's
 * details and the button is clicked. The intent that the click starts is checked for the
 * attachment id and then used to build the viewer, whose pager must come to hold exactly that one
 * image.
 */
package co.eldenor.android.messenger.image.ui;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.gallery.MediaData;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class FullImageActivityTest {

    @Test
    public void theDetailsOpenTheImageFullScreen() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("media-full", "secret-1");
        // The returned attachment id is what the viewer's intent must carry; -1 is only the
        // default for a missing extra, so an intent without the extra fails the check.
        long attachment = MediaData.sendImage(user, "media-full-peer", "Holiday", "sea.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaData.openDetails(main)
                .getView().findViewById(R.id.full_screen_button).performClick();

        Intent intent = AppTestSupport.nextStartedActivity(main, FullImageActivity.class);
        assertEquals(attachment, intent.getLongExtra(FullImageActivity.EXTRA_ATTACHMENT, -1));
        // The viewer is built from the captured intent, so it sees exactly what the details screen
        // sent.
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();

        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager's adapter is set and filled after setup, so the test polls; one page matches
        // the single image sent above.
        AppTestSupport.waitUntil("the image page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
    }
}
