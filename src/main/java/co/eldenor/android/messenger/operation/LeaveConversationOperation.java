/*
 * Marks a conversation member as removed in the background, using the active user's context, and
 * reports the Boolean outcome. The private constructor leaves the execute method as the entry
 * point, and it starts the work as soon as the operation is built.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConversationOperations;

public final class LeaveConversationOperation extends BaseOperation<Boolean> {
    private static final String TAG = LeaveConversationOperation.class.getName();
    private final long mMemberId;

    private LeaveConversationOperation(MainApplication appContext, long memberId,
            OperationCallback<Boolean> operationCallback) {
        super(appContext, operationCallback);
        mMemberId = memberId;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // The context is read when the work runs, not when the operation is built, and it is
            // passed on without a null check.
            return ConversationOperations.updateRemoved(sdkContext, mMemberId, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to leave conversation", e);
            setException(e);
        }
        // False is returned only after an exception, which setException has already recorded for
        // the callback.
        return false;
    }

    /**
     * Leave a conversation
     * 
     * @param appContext The application context
     * @param memberId The id of the member who needs to leave the conversation
     * @param operationCallback The operation callback
     */
    public static LeaveConversationOperation execute(MainApplication appContext, long memberId,
            OperationCallback<Boolean> operationCallback) {
        LeaveConversationOperation op =
                new LeaveConversationOperation(appContext, memberId, operationCallback);
        op.execute();
        return op;
    }
}
