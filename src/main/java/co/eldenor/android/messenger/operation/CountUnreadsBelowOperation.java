/*
 * Counts unread messages in a conversation relative to a given message view, for the user of the
 * supplied context, and returns the count as the result of the operation. The constructor is
 * public and does not start the operation, so the caller must call execute itself.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationMessageView;

public class CountUnreadsBelowOperation extends BaseOperation<Integer>
{
    private static String TAG = CountUnreadsBelowOperation.class.getSimpleName();

    private SdkContext mSdkContext;
    private Long mConversationId;
    private ConversationMessageView mConversationMessageView;

    /*********************************************************************************************
     * Constructor / Execute Method
     ********************************************************************************************/
    public CountUnreadsBelowOperation(final MainApplication application,
                                       final SdkContext sdkContext,
                                       final Long conversationId,
                                       final ConversationMessageView conversationMessageView,
                                       final OperationCallback callback)
    {
        super(application, callback);
        mSdkContext = sdkContext;
        mConversationId = conversationId;
        mConversationMessageView = conversationMessageView;
    }

    @Override
    public Integer doInBackground(String... params)
    {
        // A missing context gives a null result instead of an exception, so callers must handle a
        // null count.
        if(mSdkContext == null)
        {
            return null;
        }

        // The count is scoped by owner user id, conversation id and the message view. Exceptions
        // from the query are not caught here.
        final Integer unreadCount = EldeNorOrm.messageModelAccess().getUnreadCount(mSdkContext.getUserId(),
                mConversationId,
                mConversationMessageView);

        return unreadCount;
    }
}
