/*
 * Saves a draft message for a conversation through the SDK and returns the saved model. If saving
 * fails, it returns null and records the exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

public class SaveDraftMessageOperation extends BaseOperation<MessageModel> {
    private static final String TAG = SaveDraftMessageOperation.class.getSimpleName();

    private SdkContext mSdkContext;
    private MessageModel mDraftMessage;
    private Long mConversationId;


    public SaveDraftMessageOperation(MainApplication application, Long conversationId,
                                     MessageModel draftMessage, OperationCallback<MessageModel> callback) {
        super(application, callback);
        // The user context is captured when the operation is built, so the draft is saved for the
        // user who was active then, even if that changes before the run.
        mSdkContext = MainApplication.getActiveUserContext();
        mDraftMessage = draftMessage;
        mConversationId = conversationId;
    }

    @Override
    public MessageModel doInBackground(String... params) {
        try {
            // mConversationId is a boxed Long and is passed through as is, so a null id reaches
            // the SDK unchanged.
            return MessageOperations.saveDraft(mSdkContext, mConversationId, mDraftMessage, false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save draft", e);
            setException(e);
        }
        return null;
    }
}
