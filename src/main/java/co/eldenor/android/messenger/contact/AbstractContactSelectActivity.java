package co.eldenor.android.messenger.contact;

import co.eldenor.android.messenger.common.dialog.SimpleDialogCallback;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.contact.chip.GroupChipDetails;
import co.eldenor.android.sdk.model.api.ContactModel;

/**
 * 
 * Baseclass activity for extensions to ContactSearchActivity that will include ChipTextView activities for selecting recipients
 */
public abstract class AbstractContactSelectActivity extends AbstractContactSearchActivity {

	/**
	 * Callback for contact selection
	 * @param item The selected contact
	 * @param searchText The search text
	 */
	public void selectContact(final ContactItem item, final String searchText) {
		
        // The checks run in order: a positive contact id means an existing contact, and a positive
        // group id means a group. A contact id of 0 with a model means an unsaved remote result.
        // The default -1 ids fall through to the final branch.
        if (item.getContactId() > 0) {
        	// ToDo: Refactor to avoid providing contact display name / user id on new chips (pull from db instead), or wait for server to provide remaining fields
            ContactChipDetails details = new ContactChipDetails(item.getContactId(), item.getDisplayName(), item.getContactUserId());
        	addChip(details);
        }
        else if (item.getGroupId() > 0) {
        	GroupChipDetails details = new GroupChipDetails(item.getGroupId(), item.getDisplayName());
        	addChip(details);
        }
        else if (item.getContactId() == 0 && item.getContact() != null) {
            // Selected a remote contact that is not yet in the contact list
            AddContactConfirmDialog dialog = new AddContactConfirmDialog(this, item, new SimpleDialogCallback() {
                @Override
                public void onSet(Object data) {
                    ContactModel contactModel = (ContactModel) data;
                    // The chip uses the local id that the add operation returned, not the id
                    // stored on the item, which is still 0.
                    ContactChipDetails details = new ContactChipDetails(contactModel.getLocalId().longValue(), item.getDisplayName(), item.getContactUserId());
                    addChip(details);
                }
            });
            dialog.show();
        }
        else {
            // This is reached for the placeholder item, which has ids of -1 and no contact, and it
            // searches the server with the same text.
            searchRemoteContacts(searchText);
        }
	}

    /**
     * Implement this to handle the transition of a contact from the ContactSearchListView pick list to the picked recipients list
     * @param details The Chip value
     */
    public abstract void addChip(final ChipDetails details);

    
}
