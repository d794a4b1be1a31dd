/*
 * Marks a list of messages as read for the active user in the background and reports the Integer
 * returned by MessageOperations.markAsRead. The execute method builds the operation and starts it
 * with execute().
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.MessageOperations;

import java.util.List;

public final class MarkMessagesReadOperation extends BaseOperation<Integer> {
    private static final String TAG = MarkMessagesReadOperation.class.getName();
    /**
     * The caller's list is held without copying, so changes made to it before the work runs are
     * seen by markAsRead.
     */
    private final List<Long> mMessageIds;

    private MarkMessagesReadOperation(MainApplication appContext, List<Long> messageIds,
            OperationCallback<Integer> operationCallback) {
        super(appContext, operationCallback);
        mMessageIds = messageIds;
    }

    @Override
    public Integer doInBackground(String... params) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // The active context is read at run time and passed on without a null check.
            return MessageOperations.markAsRead(sdkContext, mMessageIds);
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark message(s) as read", e);
            setException(e);
        }
        // 0 is returned after an exception, and the exception recorded through setException is
        // what distinguishes failure.
        return 0;
    }

    /**
     * Mark a message or group of messages as read
     * 
     * @param appContext The application context
     * @param messageIds The ids of the messages
     * @param operationCallback The operation callback
     */
    public static MarkMessagesReadOperation execute(MainApplication appContext, List<Long> messageIds,
            OperationCallback<Integer> operationCallback) {
        MarkMessagesReadOperation op =
                new MarkMessagesReadOperation(appContext, messageIds, operationCallback);
        op.execute();
        return op;
    }
}
