/*
 * Counts how many stored messages in a conversation lie below a given message, for the user of the
 * supplied context, and returns the count as the result of the operation. Nothing here catches
 * exceptions, so a failing query propagates out of doInBackground.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationMessageView;

public class CountMessagesBelowOperation extends BaseOperation<Integer>
{
    private static String TAG = CountMessagesBelowOperation.class.getSimpleName();

    /**
     * The context is used without a null check, so a null context fails with an exception when
     * getUserId is called.
     */
    private SdkContext mSdkContext;
    private Long mConversationId;
    private ConversationMessageView mMessage;

    /* *********************************************************************************************
     * Constructor / Execute Method
     * ********************************************************************************************/
    public CountMessagesBelowOperation( final MainApplication application,
                                        final SdkContext sdkContext,
                                        final Long conversationId,
                                        final ConversationMessageView message,
                                        final OperationCallback callback)
    {
        super(application, callback);
        mSdkContext = sdkContext;
        mConversationId = conversationId;
        mMessage = message;
    }

    @Override
    public Integer doInBackground(String... params)
    {
        // The query is scoped by owner user id, conversation id and the reference message.
        // Whatever the model access returns, including null, is passed on unchanged.
        final Integer messageBelowCount =
                EldeNorOrm.messageModelAccess().getMessageBelowCount(
                        mSdkContext.getUserId(),
                        mConversationId,
                        mMessage);

        return messageBelowCount;
    }
}
