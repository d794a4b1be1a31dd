/*
 * Requests RECORD_AUDIO for conferencing through the base dialog, under code 50, distinct from the
 * camera (40) and phone-state (30) dialogs.
 */
package co.eldenor.android.messenger.dialog;

import android.Manifest;

public class MicrophonePermissionDialog extends AbstractPermissionDialog {
    public static final String TAG = MicrophonePermissionDialog.class.getSimpleName();

    @Override
    public String getMessage() {
        return "EldeNor needs access to your microphone to allow conferencing.";
    }

    @Override
    public String getRequestedPermission() {
        return Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public int getRequestCodeForActivity() {
        return 50;
    }
}
