/*
 * No-op DialogCallback, so an anonymous subclass can handle only onSet while cancels and failures
 * are ignored.
 */
package co.eldenor.android.messenger.common.dialog;

/**
 * A DialogCallback that ignores every result; users override only what they need.
 */
public class SimpleDialogCallback implements DialogCallback {

    @Override
    public void onSet(Object object) {
    }

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onCancel() {
    }
}
