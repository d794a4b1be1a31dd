/*
 * Asks ConversationOperations to mark a conversation's messages read for the active user and
 * reports the Integer it returns. The execute method builds the operation and starts it on the
 * AsyncTask thread pool.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConversationOperations;

public final class MarkConversationReadOperation extends BaseOperation<Integer> {
    private static final String TAG = MarkConversationReadOperation.class.getName();
    private final long mConversationId;

    private MarkConversationReadOperation(MainApplication appContext, long conversationId,
            OperationCallback<Integer> operationCallback) {
        super(appContext, operationCallback);
        mConversationId = conversationId;
    }

    @Override
    public Integer doInBackground(String... params) {
        try {
            // The context is read when the work runs and is passed on without a null check.
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            return ConversationOperations.markAllMessagesRead(sdkContext, mConversationId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark conversation as read", e);
            setException(e);
        }
        // 0 is returned after an exception, and the exception recorded by setException is what
        // marks the failure.
        return 0;
    }

    /**
     * Mark all messages of a conversation as read
     * 
     * @param appContext The application context
     * @param conversationId The id of the conversation
     * @param operationCallback The operation callback
     */
    public static MarkConversationReadOperation execute(MainApplication appContext,
            long conversationId, OperationCallback<Integer> operationCallback) {
        MarkConversationReadOperation op =
                new MarkConversationReadOperation(appContext, conversationId, operationCallback);
        // Runs on the shared thread pool rather than through execute(), so it is not queued behind
        // operations started that way.
        op.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return op;
    }
}
