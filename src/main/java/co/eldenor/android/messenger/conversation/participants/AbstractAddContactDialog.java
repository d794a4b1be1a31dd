/*
 * Builds a confirm dialog for adding one contact and, when the user taps Add, runs an operation
 * that a subclass supplies, showing a progress dialog meanwhile. The subclass also provides the
 * message, progress and success texts. When the operation finishes, the progress dialog closes, a
 * toast reports success or the error, the result or exception goes to the base class through onSet
 * or onException, and the confirm dialog is dismissed either way.
 */
package co.eldenor.android.messenger.conversation.participants;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import co.eldenor.android.messenger.common.dialog.AbstractCallbackDialog;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.messenger.R;

/**
 * Confirm dialog for adding a selected contact as a member
 */
public abstract class AbstractAddContactDialog extends AbstractCallbackDialog<AlertDialog> {

    /** Progress dialog */
    private ProgressDialog mProgress;

    private final ContactItem mContactItem;
    private AlertDialog mAlertDialog;

    public AbstractAddContactDialog(Context context, ContactItem contactItem, DialogCallback callback) {
        super(context, callback);
        mContactItem = contactItem;
        // getAlertText runs here, before a subclass constructor has assigned its own fields, so
        // that override may rely only on the context and the contact.
        setupView();
        setupListeners();
    }

    @Override
    public AlertDialog getDialog() {return mAlertDialog;}

    public ContactItem getContactItem() {return mContactItem;}

    private void setupView() {
        mAlertDialog = new AlertDialog.Builder(getContext())
                .setMessage(getAlertText(mContactItem.getDisplayName()))
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doAddContact();
                    }
                })
                .create();
    }

    /**
     * Create an OperationCallback that shows a progress dialog and executes an operation
     */
    private void doAddContact() {
            executeOperation(new OperationCallback() {
            @Override
            public void onPreExecute() {
                // Indeterminate and, with this overload, not cancelable by the user.
                mProgress = ProgressDialog.show(getContext(), null,
                        getProgressText(), true);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Object result, Exception ex) {
                // Guarded in case the callback finishes without onPreExecute having shown the
                // dialog.
                if (mProgress != null) { mProgress.dismiss(); }

                if (ex != null) {
                    ToastUtils.showExceptionToast(getContext(), ex);
                    onException(ex);
                }
                else {
                    ToastUtils.showShortToast(getContext(), getSuccessText());
                    onSet(result);
                }

                mAlertDialog.dismiss();
            }
        }).registerFor(this);
    }

    public abstract String getAlertText(String displayName);
    public abstract String getProgressText();
    public abstract String getSuccessText();
    public abstract BaseOperation<?> executeOperation(OperationCallback callback);
}
