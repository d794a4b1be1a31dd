/*
 * Pushes the given user profile to the SDK in the background for the active user's account and
 * passes back the SDK's Boolean result; the static execute method creates and starts the operation
 * together.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.operation.ProfileOperations;

/**
 * Operation for updating the active client's user profile.
 */
public final class UpdateUserProfileOperation extends BaseOperation<Boolean> {

    private static final String TAG = UpdateUserProfileOperation.class.getName();

    private final UserModel mUserProfile;

    private UpdateUserProfileOperation(MainApplication context, UserModel userProfile,
            OperationCallback callback) {
        super(context, callback);

        mUserProfile = userProfile;
    }

    public static UpdateUserProfileOperation execute(MainApplication context, UserModel userProfile,
            OperationCallback callback) {
        UpdateUserProfileOperation operation = new UpdateUserProfileOperation(context, userProfile,
                callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // Uses whichever user context is active at run time; the profile object is passed
            // through as given.
            return ProfileOperations.update(MainApplication.getActiveUserContext(), mUserProfile);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update user profile", ex);
            setException(ex);
        }
        // Returned only after a caught exception, with the exception logged and stored via
        // setException.
        return false;
    }

}
