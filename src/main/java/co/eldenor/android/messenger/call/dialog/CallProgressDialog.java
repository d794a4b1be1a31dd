/*
 * Fragment-hosted progress dialog whose registration on the event bus spans onCreate to onDestroy.
 * Any RemoveCallProgressDialogEvent posted in that span dismisses it, whatever call the event
 * concerns.
 */
package co.eldenor.android.messenger.call.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import co.eldenor.android.sdk.event.RemoveCallProgressDialogEvent;
import co.eldenor.android.sdk.event.SdkEventBus;

import com.squareup.otto.Subscribe;

/**
 * "Connecting call..." dialog shown while a call starts up. It is dismissed by a
 * RemoveCallProgressDialogEvent, so whoever learns that the call is up (or failed) can close it
 * without holding a reference to it.
 */
public class CallProgressDialog extends DialogFragment {

    private Long mConversationId;

    public void setConversationId(Long conversationId) {
        mConversationId = conversationId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole time the dialog is added, so a remove event arriving while the
        // activity is stopped still closes it.
        SdkEventBus.getInstance().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage("Connecting call...");
        // Touches outside are ignored, but the back key can still cancel the dialog, because the
        // dialog and the fragment stay cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate. Without it the bus would keep delivering events to
        // a destroyed fragment.
        SdkEventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onRemoveCallProgressDialog(RemoveCallProgressDialogEvent event) {
        // State loss is allowed because the event may arrive after the activity saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
