/*
 * Each bound row's view arrives together with its message id, and the read state lives in the
 * UnreadStateManager that the handler returns.
 */
package co.eldenor.android.messenger.message;

import android.view.View;

/**
 * Told by the message list when an unread message is shown; keeps the state of which messages
 * are being or have been marked read.
 */
public interface UnreadHandler {

    void onUnreadMessageBound(View itemView, Long messageId);

    UnreadStateManager getUnreadStateManager();
}
