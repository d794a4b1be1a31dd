/*
 * Asks for CAMERA with a video-call explanation, using request code 40 so the activity can tell
 * this result apart from codes 30 and 50.
 */
package co.eldenor.android.messenger.dialog;

import android.Manifest;

public class CameraPermissionDialog extends AbstractPermissionDialog {
    public static final String TAG = CameraPermissionDialog.class.getSimpleName();

    @Override
    public String getMessage() {
        return "EldeNor needs access to your camera to make video calls.";
    }

    @Override
    public String getRequestedPermission() {
        return Manifest.permission.CAMERA;
    }

    @Override
    public int getRequestCodeForActivity() {
        return 40;
    }
}
