/*
 * Counts the new messages and their conversations, builds one line of text, and posts a short
 * toast. For example, {7: [1, 2], 9: [3], 11: []} gives "3 new messages in 2 conversations", {7:
 * [1]} gives "New message", and {7: [1, 2]} gives "2 new messages".
 */
package co.eldenor.android.messenger.message;

import android.os.Handler;
import android.os.Looper;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * Shows the in-app toast for newly arrived messages, such as "3 new messages in 2
 * conversations".
 */
public class MessageToaster {

    private final MainApplication mApplication;
    /**
     * Bound to the main looper when the object is built, so posted toasts run on the UI thread
     * whichever thread calls.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MessageToaster(MainApplication application) {
        mApplication = application;
    }

    /**
     * Counts the message ids of the map (conversation id to new message ids) for the given user
     * and toasts the result; nothing is shown when no message is listed. Events can arrive on any
     * thread, so the toast is posted to the main thread.
     */
    public void buildAndToast(String sdkUserId, Map<Long, List<Long>> conversationMessageIdMap) {
        int messageCount = 0;
        int conversationCount = 0;
        for (List<Long> messageIds : conversationMessageIdMap.values()) {
            // A null or empty list counts toward neither messages nor conversations.
            if (messageIds != null && !messageIds.isEmpty()) {
                messageCount += messageIds.size();
                conversationCount++;
            }
        }
        if (messageCount == 0) {
            return;
        }

        StringBuilder text = new StringBuilder();
        if (messageCount == 1) {
            text.append("New message");
        } else {
            text.append(messageCount).append(" new messages");
        }
        // A single conversation adds no conversation count to the text.
        if (conversationCount > 1) {
            text.append(" in ").append(conversationCount).append(" conversations");
        }

        final String message = text.toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShortToast(mApplication, message);
            }
        });
    }
}
