/*
 * Confirmation dialog for adding one contact to a group, built on AbstractAddContactDialog. It
 * stores the group id and fills in the hooks that dialog type declares: the question text with the
 * contact's name, the progress and success texts, and the operation that adds the contact to the
 * group.
 */
package co.eldenor.android.messenger.groups.members;

import android.content.Context;

import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.conversation.participants.AbstractAddContactDialog;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddContactToGroupOperation;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.messenger.R;

public class AddGroupMemberConfirmDialog extends AbstractAddContactDialog {

    private final long mGroupId;

    public AddGroupMemberConfirmDialog(final Context context,
                                       final ContactItem contactItem,
                                       final long groupId,
                                       final DialogCallback callback) {

        super(context, contactItem, callback);
        mGroupId = groupId;
    }

    @Override
    public String getAlertText(final String contactName) {
        // The really_add_to_group string is a format pattern; contactName fills its placeholder.
        return String.format(getContext().getResources().getString(R.string.really_add_to_group),
                contactName);
    }

    @Override
    public String getProgressText() {
        return getContext().getResources().getString(R.string.adding_member);
    }

    @Override
    public String getSuccessText() {
        return getContext().getResources().getString(R.string.member_added);
    }

    @Override
    public BaseOperation<?> executeOperation(final OperationCallback callback) {
        // The contact id comes from the item the dialog was built with; it is paired with the
        // group id given to the constructor.
        final long selectedContactId = getContactItem().getContactId();
        // The started operation is returned so the caller can keep hold of it.
        return AddContactToGroupOperation.execute(
                MainApplication.getAppContext(),
                mGroupId,
                selectedContactId,
                callback);
    }
}
