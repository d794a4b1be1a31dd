/*
 * Runs a contact search for the active user in the background and turns matching contacts into
 * ContactItem rows for the callback. The search text is fixed at construction, and the static
 * execute method creates and starts the operation in one call. On any exception it logs, stores
 * the exception and returns null instead of a list.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.operation.ContactOperations;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches contacts for the specified search terms.
 */
public final class SearchContactsOperation extends BaseOperation<List<ContactItem>> {

    private static final String TAG = SearchContactsOperation.class.getName();

    private final String mSearchText;

    private SearchContactsOperation(MainApplication context, String searchText,
            OperationCallback<List<ContactItem>> callback) {
        super(context, callback);

        mSearchText = searchText;
    }

    public static SearchContactsOperation execute(MainApplication context, String searchText,
            OperationCallback<List<ContactItem>> callback) {
        SearchContactsOperation operation = new SearchContactsOperation(context, searchText, callback);
        operation.execute();
        return operation;
    }

    @Override
    public List<ContactItem> doInBackground(String... params) {
        try {
            List<ContactItem> contactItems = new ArrayList<>();
            List<ContactModel> contacts = ContactOperations.search(
                    MainApplication.getActiveUserContext(), mSearchText);

            if (CollectionUtils.isNotEmpty(contacts)) {
                for (ContactModel contact : contacts) {
                    // Only contacts without an id, or whose messaging flag is not TRUE, are kept;
                    // a null flag counts as not TRUE because Boolean.TRUE.equals(null) is false,
                    // so existing messaging contacts drop out of the results.
                    if (contact.getId() == null
                            || !Boolean.TRUE.equals(contact.getMessagingContact())) {
                        ContactItem contactItem = new ContactItem();
                        // Every kept item gets contact id 0 rather than the model's own id.
                        contactItem.setContactId(0L);
                        contactItem.setContact(contact);
                        contactItem.setDisplayName(contact.getUser().getFirstName() + " "
                                + contact.getUser().getLastName());

                        contactItems.add(contactItem);
                    }
                }
            }

            // Empty, not null, when the search returns no contacts or all of them are filtered
            // out.
            return contactItems;
        } catch (Exception e) {
            Log.e(TAG, "Contact search failed", e);
            setException(e);
        }
        return null;
    }

}
