/*
 * Keeps the normal link handling and adds a timer for long presses. A down over a
 * LongClickableSpan schedules that span's onLongClick on the main looper after the long-press
 * timeout. Up or cancel removes the pending runnable. If the runnable already ran, the up is
 * consumed so the span is not also clicked. The pending runnable and fired flag live in the one
 * shared instance, so they describe one gesture at a time across every TextView using it.
 */
package co.eldenor.android.messenger.spannable;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * A LinkMovementMethod that also long-clicks LongClickableSpans: holding a span for the long
 * press time calls its onLongClick, and the release that follows does not click it.
 */
public class LongClickLinkMovementMethod extends LinkMovementMethod {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static LongClickLinkMovementMethod sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingLongClick;
    private boolean mLongClickFired;

    public static LongClickLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LongClickLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new down discards any leftover runnable and flag from an earlier gesture.
            cancelPendingLongClick();
            mLongClickFired = false;
            LongClickableSpan[] spans = getSpansAt(widget, buffer, event);
            if (spans.length > 0) {
                // Only the first span at the touch offset gets a long click.
                final LongClickableSpan span = spans[0];
                mPendingLongClick = new Runnable() {
                    @Override
                    public void run() {
                        // The field is cleared before calling, so a later cancel does not try to
                        // remove a runnable that already ran.
                        mPendingLongClick = null;
                        mLongClickFired = true;
                        span.onLongClick(widget);
                    }
                };
                mHandler.postDelayed(mPendingLongClick, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == MotionEvent.ACTION_UP) {
            cancelPendingLongClick();
            // Example: with a timeout of, say, 500 ms and a release at 700 ms, the runnable has
            // set the flag. The up then returns true without reaching super.
            if (mLongClickFired) {
                // The press was a long click; the span must not be clicked as well.
                mLongClickFired = false;
                return true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelPendingLongClick();
            // Moves fall through to super unchanged; only up and cancel remove the pending
            // runnable.
            mLongClickFired = false;
        }

        // Downs and ordinary ups still reach LinkMovementMethod, so normal clicks and link
        // selection keep working.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void cancelPendingLongClick() {
        if (mPendingLongClick != null) {
            mHandler.removeCallbacks(mPendingLongClick);
            mPendingLongClick = null;
        }
    }

    /**
     * The LongClickableSpans under the touch point, found as LinkMovementMethod finds its spans.
     */
    private static LongClickableSpan[] getSpansAt(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return new LongClickableSpan[0];
        }
        // Turns view coordinates into layout coordinates by subtracting padding and adding scroll.
        // For example, x 120 with left padding 16 and scrollX 0 gives 104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // The offset is looked up for the touched line, and getSpans is asked for
        // LongClickableSpans at that single offset.
        int off = layout.getOffsetForHorizontal(line, x);
        return buffer.getSpans(off, off, LongClickableSpan.class);
    }
}
