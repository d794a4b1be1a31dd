/*
 * Fetches the mention rows for a list of message ids, for the active user, in the background. The
 * user context is read when the work runs. With no active user the result is null instead of a
 * list.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.MessageMentionsViewAccess;
import co.eldenor.android.sdk.model.view.MessageMentionsView;

import java.util.List;

public class LoadMentionForMessageIdsOperation extends BaseOperation<List<MessageMentionsView>> {

    /**
     * The caller's list is stored without copying, so changes made to it before the work runs
     * reach the query.
     */
    private List<Long> mMessageIds;

    public LoadMentionForMessageIdsOperation(MainApplication appContext, List<Long> messageIdList,
                                             OperationCallback operationCallback) {
        super(appContext, operationCallback);
        mMessageIds = messageIdList;
    }

    @Override
    public List<MessageMentionsView> doInBackground(String... strings) {

        MessageMentionsViewAccess messageMentionsViewAccess =
                EldeNorOrm.messageMentionsViewAccess();
        SdkContext sdkContext =MainApplication.getActiveUserContext();
        if(sdkContext != null) {
            List<MessageMentionsView> messageMentionsViewList =
                    messageMentionsViewAccess.getAllMentionsWithMessageIdsMatching(
                            sdkContext.getUserId(), mMessageIds);
            return messageMentionsViewList;
        }
        // A null result here means there is no active user, not that there are zero mentions.
        return null;
    }
}
