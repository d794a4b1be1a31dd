/*
 * Loads a message chosen by local id, or the newest message in the conversation, in the
 * background, then tells the fragment to load around it or jump to the end. The fragment is held
 * weakly and skipped if it has been collected or detached.
 */
package co.eldenor.android.messenger.message.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListVirtualScrollBaseFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;

import java.lang.ref.WeakReference;

public class LoadSelectedMessageAndSeekTask extends AsyncTask<Long, Void, MessageModel> {
    private WeakReference<MessageListVirtualScrollBaseFragment> mFragmentWeakRef;
    private Long mConversationId;

    public LoadSelectedMessageAndSeekTask(MessageListVirtualScrollBaseFragment fragment, Long conversationId) {
        mFragmentWeakRef = new WeakReference<MessageListVirtualScrollBaseFragment>(fragment);
        mConversationId = conversationId;
    }

    @Override
    public MessageModel doInBackground(Long... messageLocalId) {
        // Only the first argument is read; it may be null.
        Long messageId = messageLocalId[0];
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return null;
        }

        final MessageModel$$OrmAccessor access = EldeNorOrm.messageModelAccess();
        // Ids that are null or not greater than 1 fall back to the newest message, so an id of 1
        // behaves like no id at all.
        if (messageId != null && messageId > 1)
            return access.get(sdkContext.getUserId(), messageId);
        else {
            return access.getNewestMessageInConversation(sdkContext, mConversationId);
        }
    }

    @Override
    public void onPostExecute(MessageModel messageModel) {
        final MessageListVirtualScrollBaseFragment fragment = mFragmentWeakRef.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // A null result (no active user, or a lookup that returned nothing) makes the fragment
        // seek to the last position instead.
        if (messageModel != null) {
            fragment.loadAtMessage(messageModel);
        }
        else {
            fragment.seekToLast();
        }
    }
}
