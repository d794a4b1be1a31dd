/*
 * Collects message IDs that should be marked read and sends them in one batch after a quiet
 * period. scheduleReadTimer records an ID and restarts a single 1.5 s timer, so a burst of calls
 * leads to one processUnreads run after the last call. processUnreads moves the pending IDs into
 * the processed set and issues one mark-read operation for them. Both sets are guarded by the lock
 * on mUnreadMessages, and isHandled checks both so that repeated calls for an ID already seen are
 * ignored.
 */
package co.eldenor.android.messenger.message;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.MarkMessagesReadOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UnreadStateManager {

    private static final String TAG = UnreadStateManager.class.getName();

    // Number of milliseconds to delay marking message as read.
    private static final int MARK_AS_READ_DELAY_MS = 1500;

    private final Set<Long> mUnreadMessages;
    /**
     * IDs already passed to the mark-read operation; nothing removes them, so isHandled keeps
     * reporting them for this manager's lifetime.
     */
    private final Set<Long> mProcessedMessages;

    /**
     * Replaced on every schedule, because a cancelled Timer cannot accept new tasks.
     */
    private Timer mTimer;

    public UnreadStateManager() {
        mUnreadMessages = new HashSet<>();
        mProcessedMessages = new HashSet<>();
        mTimer = new Timer();
    }

    public boolean isHandled(long messageId) {
        synchronized (mUnreadMessages) {
            return mProcessedMessages.contains(messageId) || mUnreadMessages.contains(messageId);
        }
    }

    public void scheduleReadTimer(long messageId) {
        // Skip messages that are already pending or processed.
        if (isHandled(messageId))
            return;
        synchronized (mUnreadMessages) {
            if (mTimer != null) {
                // Cancelling drops the pending task, so the delay restarts on each new ID: calls
                // at 0 ms and 1000 ms fire once at 2500 ms and send both IDs together.
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    processUnreads();
                }
            }, MARK_AS_READ_DELAY_MS);
            mUnreadMessages.add(messageId);
        }
    }

    /**
     * Runs on the Timer's thread when the delay expires; it is public, so a caller can also flush
     * pending IDs early. An empty pending set does nothing.
     */
    public void processUnreads() {
        List<Long> ids = new ArrayList<Long>();
        synchronized (mUnreadMessages) {
            // Copies the IDs first so the pending set can be cleared after the operation is
            // issued, all under the same lock so no ID is added halfway through.
            for (Long id : mUnreadMessages) {
                ids.add(id);
            }
            if (!ids.isEmpty()) {
                Log.v(TAG, "Marking " + ids.size() + " message(s) as read");
                MarkMessagesReadOperation.execute(MainApplication.getAppContext(), ids, null);
                mProcessedMessages.addAll(ids);
                mUnreadMessages.clear();
            }
        }
    }
}
