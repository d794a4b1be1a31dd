/*
 * Loads the reactions recorded for one message as a background operation. The static execute
 * builds the operation, starts it and returns it, so the caller can keep a reference. The callback
 * is handed to BaseOperation, and the operation's result is the list that doInBackground returns.
 */
package co.eldenor.android.messenger.reactions.tasks;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ReactionView;

import java.util.Collections;
import java.util.List;

public final class LoadReactorsOperation extends BaseOperation<List<ReactionView>> {

    private Long mMessageId;

    private LoadReactorsOperation(MainApplication application, Long messageId, OperationCallback callback) {
        super(application, callback);
        mMessageId = messageId;
    }

    public static LoadReactorsOperation execute(MainApplication application, Long messageId,
                                                  OperationCallback callback) {
        LoadReactorsOperation operation = new LoadReactorsOperation(application,
                messageId, callback);
        operation.execute();

        return operation;
    }

    /**
     * With no active user context there is no user to query for, so an empty list is returned
     * instead of null. The params argument is not used.
     */
    @Override public List<ReactionView> doInBackground(String... params) {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null) {
            return EldeNorOrm.reactionViewAccess().getReactionsForMessage(context, mMessageId);
        } else {
            return Collections.emptyList();
        }
    }
}
