/*
 * Loads the attachments of a draft message in the background through MessageOperations and returns
 * the list as the result.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.operation.MessageOperations;

import java.util.List;

public class LoadDraftAttachmentsOperation extends BaseOperation<List<MessageAttachmentModel>> {

    private Long mMessageId;
    private SdkContext sdkContext;

    public LoadDraftAttachmentsOperation(MainApplication appContext, Long messageId, OperationCallback<List<MessageAttachmentModel>> operationCallback) {
        super(appContext, operationCallback);
        mMessageId = messageId;
        // The active user context is captured when the operation is built, so the load uses that
        // user even if another user becomes active before the work runs.
        sdkContext = MainApplication.getActiveUserContext();
    }

    @Override
    public List<MessageAttachmentModel> doInBackground(String... strings) {
        // No exception is caught here, so none is recorded with setException.
        List<MessageAttachmentModel> attachmentModels = MessageOperations.loadDraftAttachments(sdkContext, mMessageId);
        return attachmentModels;
    }


}
