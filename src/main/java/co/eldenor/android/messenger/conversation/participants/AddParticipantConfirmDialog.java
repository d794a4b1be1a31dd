/*
 * Adds a contact to one conversation using the confirm-and-run flow of its base class: texts come
 * from string resources and the operation pairs the stored conversation id with the chosen
 * contact's id.
 */
package co.eldenor.android.messenger.conversation.participants;

import android.content.Context;

import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddContactToConversationOperation;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.messenger.R;

/**
 * Confirm dialog for adding a selected contact as a member
 */
public class AddParticipantConfirmDialog extends AbstractAddContactDialog {

    private final long mConversationId;

    public AddParticipantConfirmDialog(Context context, ContactItem contactItem,
                                       long conversationId, DialogCallback callback) {
        super(context, contactItem, callback);
        // Assigned after the base constructor has already built the dialog; it is read only in
        // executeOperation, which runs after the Add tap.
        mConversationId = conversationId;
    }

    @Override
    public String getAlertText(String displayName) {
            // The resource string is a format pattern and the display name is its sole argument.
            return String.format(getContext().getResources().getString(R.string.really_add_to_conversation), displayName);
    }

    @Override
    public String getProgressText() {
        return getContext().getResources().getString(R.string.adding_participant);
    }

    @Override
    public String getSuccessText() {
        return getContext().getResources().getString(R.string.participant_added);
    }

    @Override
    public BaseOperation<?> executeOperation(OperationCallback callback) {
        long contactId = getContactItem().getContactId();
        // The application context is passed, not the dialog's, so the operation holds no reference
        // to the Activity.
        return AddContactToConversationOperation.execute(MainApplication.getAppContext(),
                mConversationId, contactId, callback);
    }
}
