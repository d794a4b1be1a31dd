/*
 * Shows and hides an activity's progress UI through messages on this handler's queue, so a show
 * can be scheduled with a delay and cancelled before it fires. A hide removes any pending show.
 * Every message is dropped once the weakly held callbacks object has been collected.
 */
package co.eldenor.android.messenger.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Use this handler to display a progress dialog after a set number of milliseconds.
 *
 */
public class DelayedProgressHandler extends Handler {

    public static final int MSG_SHOW = 1;
    public static final int MSG_HIDE = 2;
    public static final long DEFAULT_LOADING_DELAY_MS = 500;
    private static final String DEFAULT_PROGRESS_MESSAGE = "Loading...";
    private final WeakReference<ProgressCallbacks> mParent;

    public DelayedProgressHandler(ProgressCallbacks parent) {
        mParent = new WeakReference(parent);
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        final ProgressCallbacks parent = mParent.get();
        if (parent == null) {
            return;
        }

        switch (msg.what) {
            case MSG_SHOW: {
                String progressText = msg.obj != null ? (String) msg.obj : DEFAULT_PROGRESS_MESSAGE;
                parent.doShowProgress(progressText);
            }
            break;

            case MSG_HIDE: {
                // Cancels a delayed show that has not fired yet, so work that finishes within the
                // delay never flashes the dialog.
                removeMessages(MSG_SHOW);
                parent.doHideProgress();
            }
            break;
        }
    }
}
