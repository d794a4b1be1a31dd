/*
 * Receives the outcome that AbstractCallbackDialog reports for its dialog.
 */
package co.eldenor.android.messenger.common.dialog;

/**
 * Result of a callback dialog: a chosen value, a failure, or a cancel.
 */
public interface DialogCallback {

    void onSet(Object object);

    void onException(Exception e);

    void onCancel();
}
