/*
 * Loads a conversation's draft message in the background. If no draft id was given, it first reads
 * the conversation from the local store to get its draft id. It then loads the draft through
 * MessageOperations.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

public class LoadDraftMessageOperation extends BaseOperation<MessageModel> {

    private static final String TAG = "LoadDraftMessageOperation";

    private Long mConversationId;
    private SdkContext mSdkContext;
    /**
     * Null means the id is read from the conversation, and this field is then overwritten with
     * that value.
     */
    private Long mDraftMessageId;

    public LoadDraftMessageOperation(MainApplication appContext, Long conversationId, Long draftMessageId,
                                     OperationCallback<MessageModel> operationCallback) {
        super(appContext, operationCallback);
        mConversationId = conversationId;
        mSdkContext = MainApplication.getActiveUserContext();
        mDraftMessageId = draftMessageId;

    }

    @Override
    public MessageModel doInBackground(String... strings) {
        // Failures while finding the id are kept local and never passed to setException, so the
        // callback sees only a null draft.
        Exception caughtException = null;

        try {
            if(mDraftMessageId == null) {
                // If loadConversation returns null because no conversation is found, this call
                // throws and is caught below, so the result is null.
                mDraftMessageId = loadConversation().getDraftMessageId();
            }
        } catch (Exception e) {
            caughtException = e;
        }
        // Load the draft only if its id is known
        if (caughtException == null && mDraftMessageId != null) {
            return MessageOperations.loadDraftMessage(mSdkContext, mDraftMessageId);
        } else {
            return null;
        }
    }

    private ConversationModel loadConversation() {
        // Get model from the database
        ConversationModel conversationModel =
                EldeNorOrm
                        .conversationModelAccess()
                        .get(mSdkContext.getUserId(), mConversationId, false, false);
        return conversationModel;
    }
}
