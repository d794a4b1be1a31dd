/*
 * Builds a dialog for editing the server base URL, prefilled with the stored URL or, when none is
 * stored, the SDK default. The button listeners are attached in the show listener, since an
 * AlertDialog's buttons exist only once it is shown, and attaching them there replaces the
 * built-in close-on-click. Set applies a changed, non-blank URL to the SDK, the preferences and
 * the application, clears the saved user id, username and caches, then starts an environment sync.
 * Cancel closes the dialog. Reset only puts the default URL in the field.
 */
package co.eldenor.android.messenger.signup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.SyncEnvironmentOperation;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

public class ChangeServerUrlDialog {
    /**
     * The URL the dialog opened with. Set compares the trimmed input against it, so an unchanged
     * value saves nothing.
     */
    private String                  mCurrentServerUrl;
    private AlertDialog             mAlertDialog;

    public void show() {
        ArgUtils.notNull(mAlertDialog, "Alert dialog");
        mAlertDialog.show();
    }

    /**
     * Starts an environment sync with a null callback, so no result comes back to the dialog; it
     * runs only after a new URL has been applied.
     */
    public void onUrlChange() {
        SyncEnvironmentOperation.execute(
                MainApplication.getAppContext(),
                null);
    }

    public ChangeServerUrlDialog(final Context context) {
        final MainPreferences mainPrefs = MainPreferences.getInstance();
        mCurrentServerUrl = mainPrefs.getBaseUrl();

        // A blank stored URL falls back to the SDK's default for the application context.
        if(StringUtils.isBlank(mCurrentServerUrl)) {
            mCurrentServerUrl = SdkContext.getDefaultBaseUrl(MainApplication.getAppContext());
        }

        final EditText inputView = new EditText(context);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
        inputView.setText(mCurrentServerUrl);
        // This keeps the class set two lines up and adds the flag to it.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mAlertDialog = new AlertDialog.Builder(context)
                .setView(inputView)
                .setTitle("Set Server URL")
                .setPositiveButton("Set", null)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Reset", null)
                .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String newServerUrl = inputView.getText().toString().trim();

                                // Example: retyping the current URL with trailing spaces trims to
                                // the same value and changes nothing, but the dialog is still
                                // dismissed below.
                                if(!StringUtils.isBlank(newServerUrl)
                                        && !newServerUrl.equals(mCurrentServerUrl)) {

                                    SdkContext.changeBaseUrl(newServerUrl);
                                    // remove stored userId and (most importantly) username
                                    mainPrefs.setUserId("");
                                    mainPrefs.setUsername("");
                                    mainPrefs.setBaseUrl(newServerUrl);

                                    // The application's URL is updated and its caches are cleared
                                    // before onUrlChange, so the sync starts only after every
                                    // store holds the new server.
                                    MainApplication.setBaseUrl(newServerUrl);
                                    MainApplication.clearCaches();

                                    onUrlChange();
                                }

                                // The keyboard is hidden before dismissing, while the input view
                                // is still attached to its window.
                                hideSoftKeyboard(context, inputView);
                                mAlertDialog.dismiss();
                            }
                        });
                mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSoftKeyboard(context, inputView);
                                mAlertDialog.cancel();
                            }
                        });
                mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String defaultUrl = SdkContext.getDefaultBaseUrl(MainApplication.getAppContext());
                                // Reset only fills the field; the dialog stays open and nothing is
                                // saved until Set is pressed.
                                if(!defaultUrl.equals(inputView.getText().toString())) {
                                    inputView.setText(defaultUrl);
                                }
                            }
                        });
            }
        });
    }

    private void hideSoftKeyboard(Context context, EditText inputView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown by a forced request.
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
