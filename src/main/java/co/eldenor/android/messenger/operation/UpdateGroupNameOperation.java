/*
 * Renames a group, given by its id, through the SDK in the background for the active user,
 * returning the SDK's Boolean result to the callback; execute builds and starts the operation in
 * one call.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.GroupOperations;

public final class UpdateGroupNameOperation extends BaseOperation<Boolean> {

    private static final String TAG = UpdateGroupNameOperation.class.getName();

    private final long mGroupId;
    private final String mGroupName;

    private UpdateGroupNameOperation(MainApplication context, long groupId, String groupName,
            OperationCallback callback) {
        super(context, callback);

        mGroupId = groupId;
        mGroupName = groupName;
    }

    public static UpdateGroupNameOperation execute(MainApplication context, long groupId,
            String groupName, OperationCallback callback) {
        UpdateGroupNameOperation operation = new UpdateGroupNameOperation(context, groupId,
                groupName, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // The active user context is looked up when this runs rather than stored at
            // construction.
            return GroupOperations.updateName(MainApplication.getActiveUserContext(), mGroupId,
                    mGroupName);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update group name", ex);
            setException(ex);
        }
        // Failure after an exception yields false, matching a plain unsuccessful rename; check the
        // stored exception to tell them apart.
        return false;
    }

}
