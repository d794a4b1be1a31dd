/*
 * Base dialog that explains why a permission is needed and asks the system for it when OK is
 * tapped. Subclasses supply the message, the single permission string and the request code, and
 * the hosting activity's permission-result callback receives that code.
 */
package co.eldenor.android.messenger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import co.eldenor.messenger.R;

public abstract class AbstractPermissionDialog extends DialogFragment {

    public abstract String getMessage();
    public abstract String getRequestedPermission();
    public abstract int getRequestCodeForActivity();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_required)
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read at click time, so the request goes to whichever
                        // activity hosts the dialog at that moment.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{
                                        getRequestedPermission(),
                                },
                                getRequestCodeForActivity());
                    }
                })
                .create();
    }
}
