/*
 * Marks a group member as removed in the background through GroupOperations, using the active
 * user's context, and reports a Boolean. The execute method builds the operation and starts it
 * immediately.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.GroupOperations;

public final class LeaveGroupOperation extends BaseOperation<Boolean> {
    private static final String TAG = LeaveGroupOperation.class.getName();
    private final long mMemberId;

    private LeaveGroupOperation(MainApplication appContext, long memberId,
            OperationCallback<Boolean> operationCallback) {
        super(appContext, operationCallback);
        mMemberId = memberId;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // The active user context is looked up at run time, and a null context is passed on as
            // it is.
            return GroupOperations.updateRemoved(sdkContext, mMemberId, Boolean.TRUE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to leave group", e);
            setException(e);
        }
        // Failure yields false with the exception already recorded, so a false without an
        // exception comes from updateRemoved itself.
        return false;
    }

    /**
     * Leave a group
     * 
     * @param appContext The application context
     * @param memberId The id of the member who needs to leave the group
     * @param operationCallback The operation callback
     */
    public static LeaveGroupOperation execute(MainApplication appContext, long memberId,
            OperationCallback<Boolean> operationCallback) {
        LeaveGroupOperation op = new LeaveGroupOperation(appContext, memberId, operationCallback);
        op.execute();
        return op;
    }
}
