package co.eldenor.android.messenger.scroll;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks a LoadMoreCallback for more rows when a user-driven scroll of a RecyclerView with a
 * LinearLayoutManager nears either end of the loaded window. Each scroll records its direction and
 * then compares the first or last visible position with thresholds set through setTopThresholdPos
 * and setBottomThresholdPos; a threshold that is still null is skipped. After one request, no
 * other fires until resetTrigger is called.
 */
public class VirtualScrollListener extends RecyclerView.OnScrollListener {
    private static final String TAG = VirtualScrollListener.class.getSimpleName();
    public static final int NONE = 0;
    /**
     * onScrolled records UP for a negative dy and DOWN for a zero or positive dy; NONE holds only
     * until the first scroll.
     */
    public static final int UP = 1;
    public static final int DOWN = -1;
    private LoadMoreCallback mLoadMoreCallback;
    private Integer mTopThresholdPos;
    private Integer mBottomThresholdPos;
    private boolean mUserScrolled;
    private boolean mTriggered;
    private int mUserScrollDirection = NONE;

    public VirtualScrollListener(LoadMoreCallback callback) {
        mLoadMoreCallback = callback;
        mTriggered = false;
    }

    public Integer getTopThresholdPos() {
        return mTopThresholdPos;
    }

    public Integer getBottomThresholdPos() {
        return mBottomThresholdPos;
    }

    public boolean userScrolled() {
        return mUserScrolled;
    }

    public int getUserScrollDirection() {
        return mUserScrollDirection;
    }

    public void resetTrigger() {
        mTriggered = false;
    }

    public void setTopThresholdPos(int offset, int count) {
        int pos = offset + VirtualScrollUtil.THRESHOLD_FROM_ENDS;
        // The threshold is 25 rows past the window start, so offset 200 and count 1000 give 225; a
        // window at offset 0 or a list of at most 125 rows gets -1, which the first visible
        // position matches only when it reports no item.
        mTopThresholdPos = offset != 0 && pos >= 0 && pos < count && count > VirtualScrollUtil.QUERY_LIMIT ? pos : -1;
    }

    public void setBottomThresholdPos(int offset, int count) {
        int pos = offset + VirtualScrollUtil.QUERY_LIMIT;
        // The threshold is 25 rows before the window end, so offset 200 and count 1000 give 325 -
        // 25 = 300; when the window reaches the list end, or count is at most 125, it is count
        // itself.
        mBottomThresholdPos = pos < count && pos - VirtualScrollUtil.THRESHOLD_FROM_ENDS <= count && count > VirtualScrollUtil.QUERY_LIMIT ? pos - VirtualScrollUtil.THRESHOLD_FROM_ENDS : count;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // SETTLING is not handled, so a fling that began with a drag keeps counting as user-driven
        // until the list goes idle.
        switch (newState){
            case RecyclerView.SCROLL_STATE_IDLE:
                mUserScrolled = false;
                break;

            case RecyclerView.SCROLL_STATE_DRAGGING:
                mUserScrolled = true;
                break;
        }

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        mUserScrollDirection = calcUserScrollDirection(dy);
        handleLoadMore(layoutManager, false);
        super.onScrolled(recyclerView, dx, dy);
    }

    /**
     * Requests more items once the first visible item passes the top
     * threshold while scrolling up, or the last visible item passes the
     * bottom threshold while scrolling down. Only one request is made
     * until {@link #resetTrigger()} is called.
     *
     * @param layoutManager {@link LinearLayoutManager}
     * @param duringRapidScroll Whether this method is called during rapid scroll
     */
    private void handleLoadMore(LinearLayoutManager layoutManager, boolean duringRapidScroll) {
        if (mTriggered) return;
        boolean shouldQuery = false;
        if(mTopThresholdPos != null) {
            shouldQuery = passedTopThreshold(layoutManager) &&
                    (duringRapidScroll || mUserScrollDirection == UP);
        }

        if(!shouldQuery && mBottomThresholdPos != null) {
            shouldQuery = passedBottomThreshold(layoutManager) &&
                    (duringRapidScroll || mUserScrollDirection == DOWN);
        }

        loadMoreItems(shouldQuery);
    }

    private boolean passedTopThreshold(LinearLayoutManager layoutManager) {
        return layoutManager.findFirstVisibleItemPosition() <= mTopThresholdPos;
    }

    private boolean passedBottomThreshold(LinearLayoutManager layoutManager) {
        return layoutManager.findLastVisibleItemPosition() >= mBottomThresholdPos;
    }

    private void loadMoreItems(boolean shouldQuery) {
        // Scrolls with no drag since the last idle state never request rows, and the trigger is
        // set before the callback runs.
        if(shouldQuery && mUserScrolled){
            mTriggered = true;
            mLoadMoreCallback.loadMoreItems(mUserScrollDirection);
        }
    }

    private int calcUserScrollDirection(int dy) {
        return dy < 0 ? UP : DOWN;
    }

}
