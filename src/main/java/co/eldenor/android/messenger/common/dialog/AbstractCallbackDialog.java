/*
 * Holds a context and an optional DialogCallback for a dialog built by a subclass, and routes that
 * dialog's outcome to the callback. Subclasses report a chosen value or a failure through onSet
 * and onException. setupListeners connects the dialog's cancel to onCancel and must run after
 * getDialog can return the built dialog.
 */
package co.eldenor.android.messenger.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Base of dialogs that report their outcome to a DialogCallback. Subclasses build the dialog,
 * return it from getDialog() and call setupListeners() once it exists.
 */
public abstract class AbstractCallbackDialog<T extends Dialog> {

    private final Context mContext;
    /** May be null: then the outcome is not reported. */
    private final DialogCallback mCallback;

    public AbstractCallbackDialog(Context context, DialogCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public abstract T getDialog();

    public Context getContext() {
        return mContext;
    }

    /**
     * Reports a cancel of the dialog (back key or touch outside) as onCancel.
     */
    public void setupListeners() {
        // getDialog must already return the dialog here; a null makes this call throw.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AbstractCallbackDialog.this.onCancel();
            }
        });
    }

    public void show() {
        // Shows the dialog without calling setupListeners, so a cancel is reported only if the
        // subclass has set them up.
        getDialog().show();
    }

    public void onSet(Object object) {
        // Each report is dropped when no callback was given.
        if (mCallback != null) {
            mCallback.onSet(object);
        }
    }

    public void onException(Exception e) {
        if (mCallback != null) {
            mCallback.onException(e);
        }
    }

    public void onCancel() {
        if (mCallback != null) {
            mCallback.onCancel();
        }
    }
}
