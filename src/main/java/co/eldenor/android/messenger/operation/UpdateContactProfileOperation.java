/*
 * Sends an edited contact profile to the SDK for the active user in the background and reports the
 * SDK's Boolean outcome; the static execute method builds and starts it in one call.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.operation.ContactOperations;

/**
 * Operation for updating a contact's profile.
 */
public final class UpdateContactProfileOperation extends BaseOperation<Boolean> {

    private static final String TAG = UpdateContactProfileOperation.class.getName();

    private final ContactModel mContactProfile;

    private UpdateContactProfileOperation(MainApplication context, ContactModel contactProfile,
            OperationCallback callback) {
        super(context, callback);

        mContactProfile = contactProfile;
    }

    public static UpdateContactProfileOperation execute(MainApplication context,
            ContactModel contactProfile, OperationCallback callback) {
        UpdateContactProfileOperation operation = new UpdateContactProfileOperation(context,
                contactProfile, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // The active user context is read when the work runs, not at construction.
            return ContactOperations
                    .update(MainApplication.getActiveUserContext(), mContactProfile);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update contact profile", ex);
            setException(ex);
        }
        // On exception false is returned, the same value as an unsuccessful update, so only the
        // stored exception tells the two apart.
        return false;
    }

}
