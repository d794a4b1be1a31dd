/*
 * Tests the avatar change dialog end to end against the messenger server. cropPickedImage drives
 * the path both tests share: main screen, own profile, an avatar tap, then the picker button. It
 * then plays the system's part. It builds NewAvatarActivity from the intent MainActivity started
 * for result, answers that activity's content request with a registered PNG URI, presses crop, and
 * hands the crop result back to MainActivity. Each test then presses Save and checks the server's
 * avatars collection, whether the dialog is still added, and the latest toast. mMain is set by
 * cropPickedImage and read by its wait lambdas.
 */
package co.eldenor.android.messenger.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;


import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.profile.ProfileTestSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ChangeAvatarFragmentTest {

    private MainActivity mMain;

    /** From the own profile: avatar, "picker", an image picked and cropped; the dialog then offers Save. */
    private ChangeAvatarFragment cropPickedImage() throws Exception {
        mMain = AppTestSupport.startMain();
        ProfileTestSupport.openOwnProfile(mMain).getView().findViewById(R.id.avatar).performClick();
        // The dialog appears asynchronously, so the cast waits until it has become the top
        // fragment.
        AppTestSupport.waitUntil("avatar dialog", () -> mMain.getTopFragment() instanceof ChangeAvatarFragment);
        ChangeAvatarFragment dialog = (ChangeAvatarFragment) mMain.getTopFragment();
        dialog.getView().findViewById(R.id.action_change_picker_button).performClick();

        // Robolectric records activity starts instead of performing them. The intent queued for
        // result on MainActivity's shadow is the crop request, and the test builds that activity
        // by hand with it.
        ShadowActivity.IntentForResult cropRequest = shadowOf(mMain).getNextStartedActivityForResult();
        NewAvatarActivity crop = Robolectric.buildActivity(NewAvatarActivity.class, cropRequest.intent).setup().get();
        // NewAvatarActivity asks for a picture during setup. The assertion pins that request to
        // ACTION_GET_CONTENT before the test answers it.
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Passing the recorded request intent lets the shadow match the answer to that request's
        // request code.
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(crop)));
        View cropButton = crop.findViewById(R.id.action_crop_avatar_fab);
        // The crop button is visible only once the picked image is on screen, so the click has to
        // wait for it.
        AppTestSupport.waitUntil("image shown", () -> cropButton.getVisibility() == View.VISIBLE);
        cropButton.performClick();
        AppTestSupport.waitUntil("cropped", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The crop result goes back under the original request, as it would when the crop screen
        // returns. Only after that does the dialog offer Save.
        shadowOf(mMain).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        AppTestSupport.waitUntil("save offered", () ->
                dialog.getView().findViewById(R.id.action_change_save_button).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /** A PNG picture as a picker hands it over: a content URI of a file provider. */
    private static Uri image(Activity activity) {
        // A 200×200 solid blue bitmap is compressed losslessly. Its bytes are registered on the
        // shadow content resolver, so opening the URI yields that PNG.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://co.eldenor.messenger.provider.fileprovider/pictures/picked.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /**
     * The method scans every avatar on the server. It matches when an avatar's user._id equals the
     * logged-in user's id.
     */
    private static boolean avatarOnServer(SdkContext sdk) {
        for (ObjectNode avatar : AppTestSupport.server().entities("avatars")) {
            if (sdk.getUserId().equals(avatar.path("user").path("_id").asText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void uploadsCroppedAvatar() throws Exception {
        // The user logs in before cropPickedImage starts MainActivity, so the main screen opens
        // already logged in.
        SdkContext sdk = AppTestSupport.logInNewUser("pp-ava", "secret-1");
        ChangeAvatarFragment dialog = cropPickedImage();

        dialog.getView().findViewById(R.id.action_change_save_button).performClick();

        AppTestSupport.waitUntil("avatar on server", () -> avatarOnServer(sdk));
        AppTestSupport.waitUntil("dialog closed", () -> !dialog.isAdded());
        assertEquals("Avatar updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploadIsNotReportedAsDone() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-bo", "secret-1");
        ChangeAvatarFragment dialog = cropPickedImage();
        // The failure is armed only after the crop flow, so it falls on the upload that the Save
        // click makes.
        AppTestSupport.server().failNext("/avatars", 500);
        // The current toast is recorded so the wait can notice a new one. A new toast or a closed
        // dialog ends the wait, and the assertions then show which happened: no success toast, the
        // dialog still open, and no avatar stored.
        String toastBefore = ShadowToast.getTextOfLatestToast();

        dialog.getView().findViewById(R.id.action_change_save_button).performClick();

        AppTestSupport.waitUntil("upload over", () -> !java.util.Objects.equals(toastBefore,
                ShadowToast.getTextOfLatestToast()) || !dialog.isAdded());
        assertNotEquals("Avatar updated", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertTrue(!avatarOnServer(sdk));
    }
}
