/*
 * Supplies the confirmation, progress and success texts and the add-contact operation for an
 * AbstractAddContactDialog, reading the strings through the dialog's context resources.
 */
package co.eldenor.android.messenger.contact;

import android.content.Context;

import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.conversation.participants.AbstractAddContactDialog;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddContactOperation;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.messenger.R;

/**
 * Dialog that asks for confirmation before adding a search result to the contact list.
 */
public class AddContactConfirmDialog extends AbstractAddContactDialog {

    public AddContactConfirmDialog(Context context, ContactItem contactItem, DialogCallback dialogCallback) {
        super (context, contactItem, dialogCallback);
    }

    @Override
    public String getAlertText(String displayName) {
        // The contact's display name fills the format placeholder in the really_add_contact
        // string.
        return String.format(getContext().getResources().getString(R.string.really_add_contact), displayName);
    }

    @Override
    public String getProgressText() {
        return getContext().getResources().getString(R.string.adding_new_contact); 
    }

    @Override
    public String getSuccessText() {
        return getContext().getResources().getString(R.string.new_contact_added);
    }

    @Override
    public BaseOperation<?> executeOperation(OperationCallback operationCallback) {
        // Adds the remote ContactModel held by the item passed to the constructor, using the
        // application context. AbstractContactSelectActivity only builds this dialog when that
        // model is non-null. The started operation is returned so the caller can keep or register
        // it.
        return AddContactOperation.execute(MainApplication.getAppContext(), getContactItem().getContact(), operationCallback);
    }

}
