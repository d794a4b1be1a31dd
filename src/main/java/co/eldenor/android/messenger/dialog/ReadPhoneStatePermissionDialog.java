/*
 * Requests READ_PHONE_STATE under code 30 and takes its explanation from a string resource, so the
 * dialog must be attached to an activity when the message is built.
 */
package co.eldenor.android.messenger.dialog;

import android.Manifest;

import co.eldenor.messenger.R;

public class ReadPhoneStatePermissionDialog extends AbstractPermissionDialog {
    public static final String TAG = ReadPhoneStatePermissionDialog.class.getSimpleName();

    @Override
    public String getMessage() {
        return getActivity().getString(R.string.permission_request_read_phone_state);
    }

    @Override
    public String getRequestedPermission() {
        return Manifest.permission.READ_PHONE_STATE;
    }

    @Override
    public int getRequestCodeForActivity() {
        return 30;
    }
}
