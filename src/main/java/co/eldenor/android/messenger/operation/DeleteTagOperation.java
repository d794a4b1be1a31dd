/*
 * Deletes a tag for the active user in the background. doInBackground looks the tag up in the
 * local database by id and, if it is found, passes the stored model to TagOperations.delete.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.operation.TagOperations;

public final class DeleteTagOperation extends BaseOperation<Integer> {

    private static final String TAG = DeleteTagOperation.class.getName();

    private String mTagId;

    public DeleteTagOperation(MainApplication appContext, String tagId,
                                     OperationCallback<Integer> operationCallback) {
        super(appContext, operationCallback);
        mTagId = tagId;
    }

    @Override
    public Integer doInBackground(String... strings) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // With no active user the method returns at once and records no exception.
            if (sdkContext == null) return null;

            // Attempt to retrieve the model from the local database
            TagModel tagModel = EldeNorOrm.tagModelAccess().get(sdkContext.getUserId(), mTagId);
            // Delete the given model
            if (tagModel != null) {
                TagOperations.delete(sdkContext, tagModel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete tag", e);
            setException(e);
        }
        // The Integer result is null on every path, so callers learn of failure only through
        // setException.
        return null;
    }
}
