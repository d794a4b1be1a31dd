/*
 * Builds the dialog shown after the user was logged out, choosing its title and message from the
 * error code. Both the Continue button and a cancel call onComplete, which is empty here so a
 * subclass can override it to act when the dialog closes.
 */
package co.eldenor.android.messenger.signup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.messenger.R;

public class ForcedLogoutDialog {
    private static final String     TAG = "co.eldenor.android.messenger.signup.ForcedLogoutDialog";
    private AlertDialog             mAlertDialog;

    public void show() {
        ArgUtils.notNull(mAlertDialog, "Alert dialog");
        mAlertDialog.show();
    }

    @SuppressWarnings("WeakerAccess")
    public void onComplete() {

    }

    public ForcedLogoutDialog(final Context context, int errorCode) {
        String title = "Account logged out";
        String message;

        // Code 5, codes 3 and 11, and code 4 each get a fixed message. Any other code gets the
        // generic text and shows the code in the title, for example code 7 gives "Account logged
        // out (ec 7)".
        if(errorCode == 5) {
            message = "Thanks for upgrading! We hope you enjoy the improvements we've made." +
                    "\n\nPlease log in again.";
        } else if(errorCode == 3 || errorCode == 11){
            message = "You were logged out by an account administrator." +
                    "\n\nPlease log in again.";
        } else if(errorCode == 4) {
            message = "Your session has expired. To protect your account, we needed to log you out." +
                    "\n\nPlease log in again.";
        } else {
            title = "Account logged out (ec " + errorCode + ")";
            message = "Your account was logged out. Sorry about that!" +
                    "\n\nPlease log in again.";
        }
        mAlertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Continue", null)
                .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button exists only once the dialog is shown, so its colour and listener are
                // set here; this listener replaces the built-in click handling, so onComplete runs
                // before the dismiss.
                View button =mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setBackgroundColor(CompatUtils.getColor(R.color.at_white_primary));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onComplete();
                        mAlertDialog.dismiss();
                    }
                });
            }
        });

        // A cancel, such as a back press, does not pass through the button listener, so this
        // listener calls onComplete for that path; dismiss alone does not fire it, so onComplete
        // runs once either way.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onComplete();
            }
        });

    }
}
