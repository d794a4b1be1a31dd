/*
 * Changes the subject of one conversation, identified by id, through the SDK for the active user
 * in the background, and returns the SDK's Boolean result; execute creates and starts the
 * operation together.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.ConversationOperations;

public final class UpdateConversationSubjectOperation extends BaseOperation<Boolean> {

    private static final String TAG = UpdateConversationSubjectOperation.class.getName();

    private final long mConversationId;
    private final String mSubject;

    private UpdateConversationSubjectOperation(MainApplication context, long conversationId,
            String subject, OperationCallback callback) {
        super(context, callback);

        mConversationId = conversationId;
        mSubject = subject;
    }

    public static UpdateConversationSubjectOperation execute(MainApplication context,
            long conversationId, String subject, OperationCallback callback) {
        UpdateConversationSubjectOperation operation = new UpdateConversationSubjectOperation(
                context, conversationId, subject, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // The user context is fetched at run time, so it belongs to whoever is active when the
            // background work starts.
            return ConversationOperations.updateSubject(MainApplication.getActiveUserContext(),
                    mConversationId, mSubject);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update conversation subject", ex);
            setException(ex);
        }
        // Reached only after an exception, which was logged and stored; the false result alone
        // does not tell this apart from a rejected update.
        return false;
    }

}
