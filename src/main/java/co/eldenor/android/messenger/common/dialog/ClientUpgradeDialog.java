/*
 * Builds an AlertDialog with a fixed title, the given message and two buttons. Update opens the
 * store page for the app's own package, while Dismiss has no listener and just closes the dialog.
 * If nothing can handle the store link, the failure is logged and a toast asks the user to update
 * by hand.
 */
package co.eldenor.android.messenger.common.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.utils.ToastUtils;

/**
 * Tells the user that the server no longer accepts this version of the app, with the server's
 * message, and offers the app's store page to update it.
 */
public class ClientUpgradeDialog extends AlertDialog {

    private static final String TAG = ClientUpgradeDialog.class.getName();

    public ClientUpgradeDialog(final AbstractLoggedInActivity activity, String message) {
        super(activity);
        setTitle("Update required");
        setMessage(message);
        setButton(BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStorePage(activity);
            }
        });
        // The cast picks the OnClickListener overload of setButton, because a bare null would be
        // ambiguous with the Message overload.
        setButton(BUTTON_NEGATIVE, "Dismiss", (DialogInterface.OnClickListener) null);
    }

    private static void openStorePage(AbstractLoggedInActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app store found to update the app", e);
            ToastUtils.showShortToast(activity, "Please update the app from your app store.");
        }
    }
}
