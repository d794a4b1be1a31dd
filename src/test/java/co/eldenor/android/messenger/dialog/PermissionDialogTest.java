/*
 * Checks the order in which the conferencing permission check asks for the phone state, the
 * microphone and the camera. Each step waits for the tagged explanation dialog, taps its positive
 * button, and waits until the activity's last permission request carries the expected code and
 * permission. For the first two permissions, the step also grants the permission and sends the
 * result back to the activity, which lets the next explanation follow. Request codes 30, 50 and 40
 * tie each request to its permission.
 */
package co.eldenor.android.messenger.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.fragment.app.DialogFragment;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.permission.EldeNorPermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {

    /**
     * Turning calls on asks for the phone state, the microphone and the camera in turn; each time
     * the app first explains why, and "OK" asks Android for that permission.
     */
    @Test
    public void callPermissionsAskedInTurn() throws Exception {
        AppTestSupport.logInNewUser("asker77", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // All three are marked as needing a rationale before the check starts, which is what lets
        // an explanation dialog be expected in front of each request below.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        EldeNorPermissionHelper.checkAllConferencingRelatedPermissions(main);
        grant(main, ReadPhoneStatePermissionDialog.TAG, Manifest.permission.READ_PHONE_STATE, 30);
        grant(main, MicrophonePermissionDialog.TAG, Manifest.permission.RECORD_AUDIO, 50);
        // The camera is last, so only its request is checked; no grant or result is sent back for
        // it.
        okOn(main, CameraPermissionDialog.TAG);
        assertRequested(main, Manifest.permission.CAMERA, 40);
    }

    /** The explanation is shown; the user taps OK, is asked by Android and allows it. */
    private static void grant(MainActivity main, String dialogTag, String permission, int requestCode) throws Exception {
        okOn(main, dialogTag);
        assertRequested(main, permission, requestCode);
        // Granting in the shadow application as well as calling onRequestPermissionsResult means a
        // later permission check in the app reads it as granted, not only the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static void okOn(MainActivity main, String dialogTag) throws Exception {
        // The lookup is repeated after the wait because findFragmentByTag returns null until the
        // dialog fragment has been added.
        AppTestSupport.waitUntil(dialogTag, () -> main.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment explanation = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) explanation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertRequested(MainActivity main, String permission, int requestCode) throws Exception {
        // A one-element array lets the lambda keep the request it saw, since a lambda can only
        // capture effectively final locals; the assert after the wait reads that same request.
        ShadowActivity.PermissionsRequest[] request = new ShadowActivity.PermissionsRequest[1];
        AppTestSupport.waitUntil("a request for " + permission, () -> {
            request[0] = shadowOf(main).getLastRequestedPermission();
            // Matching the code and not just a non-null request matters because the last request
            // stays set from the step before: while waiting for code 50, the earlier code-30 phone
            // state request would otherwise pass at once.
            return request[0] != null && request[0].requestCode == requestCode;
        });
        assertArrayEquals(new String[]{permission}, request[0].requestedPermissions);
    }
}
