/*
 * Reads one conversation model from the local store in the background, for the user of the context
 * given at construction.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConversationModel;

public class LoadConversationModelOperation extends BaseOperation<ConversationModel> {

    private Long mConversationId;
    private SdkContext mSdkContext;

    public LoadConversationModelOperation(MainApplication appContext, SdkContext sdkContext,
                                       Long conversationId, OperationCallback operationCallback) {
        super(appContext, operationCallback);
        mConversationId = conversationId;
        mSdkContext =sdkContext;
    }

    @Override
    public ConversationModel doInBackground(String... strings) {

        ConversationModel conversationModel =
                EldeNorOrm.conversationModelAccess().get(mSdkContext.getUserId(), mConversationId);
        return conversationModel;
    }
}
