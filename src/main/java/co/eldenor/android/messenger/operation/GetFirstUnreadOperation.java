/*
 * Looks up the first unread message of one conversation in the background and delivers it as the
 * result. The context, conversation id and view are fixed at construction and passed straight to
 * the message store query.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationMessageView;

public class GetFirstUnreadOperation extends BaseOperation<MessageModel> {

    private static String TAG = GetFirstUnreadOperation.class.getSimpleName();

    private Long mConversationId;
    private SdkContext mSdkContext;
    /**
     * Passed unchanged to the query; this class does not read it.
     */
    private ConversationMessageView mConversationMessageView;

    public GetFirstUnreadOperation(MainApplication appContext, SdkContext sdkContext,
            Long conversationId, ConversationMessageView conversationMessageView,
            OperationCallback operationCallback) {
        super(appContext, operationCallback);
        mSdkContext = sdkContext;
        mConversationId = conversationId;
        mConversationMessageView = conversationMessageView;
    }

    @Override
    public MessageModel doInBackground(String... strings) {
        // A null context gives a null result without any recorded exception, whereas a failed
        // query also returns null but records one.
        if (mSdkContext == null) return null;
        try {
            return EldeNorOrm.messageModelAccess().getFirstUnreadMessage(mSdkContext.getUserId(),
                    mConversationId, mConversationMessageView);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught getting first unread message.");
            setException(e);
        }
        return null;
    }
}
