/*
 * Counts starred and pinned items in one conversation off the main thread and hands the totals to
 * the message-list fragment. doInBackground adds message counts and attachment counts for the
 * active user into a two-element array indexed by STAR_ARRAY_POS and PIN_ARRAY_POS. onPostExecute
 * delivers it only if the fragment still exists and is added. The fragment is held weakly so a
 * pending task does not keep a closed screen in memory.
 */
package co.eldenor.android.messenger.message.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.dao.view.ConversationAttachmentViewAccess;

import java.lang.ref.WeakReference;

public class CountStarsAndPinTask extends AsyncTask<Void, Void, long[]> {
    /**
     * Index positions the receiving fragment uses to read the returned array.
     */
    public static final int STAR_ARRAY_POS = 0;
    public static final int PIN_ARRAY_POS = 1;
    private WeakReference<MessageListFragment> mFragmentWeakRef;
    private Long mConversationId;

    public CountStarsAndPinTask(MessageListFragment fragment, Long conversationId) {
        mFragmentWeakRef = new WeakReference<>(fragment);
        mConversationId = conversationId;
    }

    @Override
    public long[] doInBackground(Void... nothing) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // With no active user the task still reports zeros, so the fragment receives counts of 0
        // rather than nothing.
        if (sdkContext == null) {
            return new long[]{0l, 0l};
        }
        final MessageAccess messageAccess = EldeNorOrm.messageModelAccess();
        final ConversationAttachmentViewAccess attachmentAccess = EldeNorOrm.conversationAttachmentViewAccess();

        long numberOfMessageStars = messageAccess.getStarCountForConversationMessages(sdkContext.getUserId(), mConversationId);
        long numberOfMessagePins = messageAccess.getPinCountForConversationMessages(sdkContext.getUserId(), mConversationId);
        long numberOfAttachmentStars = attachmentAccess.getStarCountForConversationAttachments(sdkContext.getUserId(), mConversationId);
        long numberOfAttachmentPins = attachmentAccess.getPinCountForConversationAttachments(sdkContext.getUserId(), mConversationId);
        long[] countArray = new long[]{0l,0l};
        // Messages and attachments are counted separately and summed, e.g. 2 starred messages and
        // 3 starred attachments give 5.
        countArray[STAR_ARRAY_POS] = numberOfMessageStars + numberOfAttachmentStars;
        countArray[PIN_ARRAY_POS] = numberOfMessagePins + numberOfAttachmentPins;
        return countArray;
    }

    @Override
    public void onPostExecute(long[] counts) {
        super.onPostExecute(counts);
        final MessageListFragment fragment = mFragmentWeakRef.get();
        // The counts are dropped if the fragment was collected or detached before the query
        // finished.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        fragment.updateStarAndPinCount(counts);
    }
}
