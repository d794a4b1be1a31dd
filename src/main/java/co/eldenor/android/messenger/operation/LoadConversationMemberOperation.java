/*
 * Fetches the active members of one conversation from the local store, for the user of the given
 * context, in the background. The result list is whatever the view access returns. There is no
 * try/catch, so an exception is not passed to setException.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationMemberView;

import java.util.List;

public class LoadConversationMemberOperation extends BaseOperation<List<ConversationMemberView>> {

    private Long mConversationId;
    /**
     * Supplied by the caller rather than read from the active user, so the query runs for this
     * context's user.
     */
    private SdkContext mSdkContext;

    public LoadConversationMemberOperation(MainApplication appContext, SdkContext sdkContext,
            Long conversationId, OperationCallback operationCallback) {
        super(appContext, operationCallback);
        mConversationId = conversationId;
        mSdkContext = sdkContext;
    }
    @Override
    public List<ConversationMemberView> doInBackground(String... strings) {
        List<ConversationMemberView> conversationMemberList =
        EldeNorOrm.conversationMemberViewAccess().getAllMembersByConversationIdAndActive(
                mSdkContext.getUserId(), mConversationId);
        return conversationMemberList;
    }
}
