/*
 * Saves the full content of one message attachment through the SDK, using the context, message,
 * attachment and content source the caller provides. It returns the attachment model that the SDK
 * gives back.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

public class SaveFullAttachmentTask extends BaseOperation<MessageAttachmentModel> {

    private static String TAG = SavePartialAttachmentTask.class.getSimpleName();

    private SdkContext mSdkContext;
    private MessageModel mMessage;
    private MessageAttachmentModel mAttachment;
    private AttachmentSource mAttachmentSource;

    public SaveFullAttachmentTask(MainApplication application, SdkContext sdkContext,
            MessageModel message, MessageAttachmentModel att, AttachmentSource attachmentSource,
            OperationCallback<MessageAttachmentModel> callback) {
        super(application, callback);
        mSdkContext = sdkContext;
        mMessage = message;
        mAttachment = att;
        mAttachmentSource = attachmentSource;
    }

    /**
     * There is no try/catch here, unlike the other operations, so an exception from
     * saveAttachmentContent is not passed to setException and leaves doInBackground.
     */
    @Override
    public MessageAttachmentModel doInBackground(String... strings) {
        // save the full attachment content
        return MessageOperations.saveAttachmentContent(mSdkContext, mMessage, mAttachment,
                mAttachmentSource);
    }
}
