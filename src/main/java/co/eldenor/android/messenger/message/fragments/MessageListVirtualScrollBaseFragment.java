/*
 * Drives a conversation's message list whose RecyclerView spans the whole conversation while only
 * a window of rows around an anchor is loaded. Every move of the window goes through loadAt, which
 * stores the anchor, scroll direction and seek flag that onCreateLoader and onLoadFinished read
 * back, then asks refreshContent for a new load. onLoadFinished hands the window, its offset and
 * its side data to the adapter, rearms the scroll listener for the new edges, scrolls to the
 * anchor when asked, and after the next layout queues the shown encrypted rows for priority
 * decryption. setupMessageList must run before any load or scroll callback, since they all use the
 * layout manager, listener and adapter it creates.
 */
package co.eldenor.android.messenger.message.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import co.eldenor.android.messenger.R;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.UnreadHandler;
import co.eldenor.android.messenger.message.UnreadStateManager;
import co.eldenor.android.messenger.reactions.ReactionsBottomSheetView;
import co.eldenor.android.messenger.scroll.LoadMoreCallback;
import co.eldenor.android.messenger.scroll.MessageListVirtualCursor;
import co.eldenor.android.messenger.scroll.VirtualCursor;
import co.eldenor.android.messenger.scroll.VirtualScrollListener;
import co.eldenor.android.messenger.scroll.loaders.MessageListCursorLoader;
import co.eldenor.android.messenger.scroll.message.MessageListVirtualScrollAdapter;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.worker.CryptoWorker;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A conversation's messages in a virtually scrolled list: the list is as long as the whole
 * conversation, but MessageListCursorLoader only loads a window of rows around an anchor message,
 * and scrolling near the window's edges loads a new window. Also marks shown messages read,
 * queues shown encrypted messages for decryption, and shows the options of a long-pressed message
 * and the reactions bottom sheet.
 */
public abstract class MessageListVirtualScrollBaseFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, LoadMoreCallback, UnreadHandler,
        MessageListVirtualScrollAdapter.PositionCallback, ResultFragment,
        ReactionsBottomSheetView.BottomSheetAction {

    /**
     * Also used by the two nested static tasks for their log lines.
     */
    private static final String TAG = MessageListVirtualScrollBaseFragment.class.getSimpleName();

    /**
     * These views are bound by the subclass before setupMessageList runs; the options container
     * and bottom sheet are only toggled by the callbacks below.
     */
    @BindView(R.id.message_list_rv) RecyclerView mMessageListRV;
    @BindView(R.id.message_options_container) LinearLayout mMessageOptionsContainer;
    @BindView(R.id.message_list_expire_container) RelativeLayout mExpireContainer;
    @BindView(R.id.bottom_sheet) RelativeLayout mBottomSheet;

    /**
     * Set by subclasses; onCreateLoader returns no loader while it is still null, and it is also
     * given to the adapter and to the position lookup.
     */
    protected Long mConversationId;
    /**
     * Read only once, when setupMessageList builds the adapter, so a later change does not reach
     * the adapter.
     */
    protected Long mMessageToScrollToId;
    protected MessageListVirtualScrollAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private VirtualScrollListener mScrollListener;
    private ReactionsBottomSheetView mReactionsBottomSheetView;
    /**
     * Shared with the adapter through getUnreadStateManager; onPause flushes whatever it has
     * collected.
     */
    private final UnreadStateManager mUnreadStateManager = new UnreadStateManager();

    /**
     * The window of the next load is built around this message; null means the newest one.
     */
    private ConversationMessageView mAnchor;
    /**
     * Passed to the next loader so its window can lean toward where the user is scrolling; NONE
     * for jumps and fling lookups.
     */
    private int mUserScrollDirection = VirtualScrollListener.NONE;
    /**
     * When set, the next finished load scrolls the list to the anchor.
     */
    private boolean mSeekToAnchor;
    /**
     * Stops a second position lookup from starting while one is running; cleared when the lookup
     * result comes back.
     */
    private boolean mOutOfRangeLookupRunning;

    public Long getConversationId() {
        return mConversationId;
    }

    /**
     * Sets up the list; subclasses call it once their view is bound.
     */
    protected void setupMessageList() {
        // Kept in a field because loadMoreItems and isScrolledToBottom ask it for the visible
        // positions.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mMessageListRV.setLayoutManager(mLayoutManager);
        // This fragment is the callback the listener reports to, so its load requests come back to
        // the LoadMoreCallback methods below.
        mScrollListener = new VirtualScrollListener(this);
        mMessageListRV.addOnScrollListener(mScrollListener);

        // The adapter starts without a cursor; rows appear only once the first onLoadFinished
        // swaps one in.
        mAdapter = new MessageListVirtualScrollAdapter(getActivity(), null, mConversationId, this,
                mMessageToScrollToId, this, this);
        mMessageListRV.setAdapter(mAdapter);

        mReactionsBottomSheetView = new ReactionsBottomSheetView(this);
        mReactionsBottomSheetView.initView(getActivity(), mBottomSheet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until setupMessageList has run; registering here and unregistering
        // in onPause limits its events to the resumed state.
        if (mAdapter != null) {
            // The adapter refreshes thumbnails on file transfer events.
            MainApplication.getAppContext().getEventBus().register(mAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            MainApplication.getAppContext().getEventBus().unregister(mAdapter);
        }
        // Messages seen so far are marked read now rather than after the delay.
        mUnreadStateManager.processUnreads();
    }

    /**
     * Loads the window around the message and scrolls to it.
     */
    public void loadAtMessage(MessageModel message) {
        // Only the local id is filled in; it is all that identifies the anchor for the loader.
        ConversationMessageView anchor = new ConversationMessageView();
        anchor.setLocalId(message.getLocalId());
        // Seek is on, so the finished load scrolls the list to this message.
        loadAt(anchor, VirtualScrollListener.NONE, true);
    }

    /**
     * Loads the newest messages and scrolls to the last one.
     */
    public void seekToLast() {
        // A null anchor asks the loader for the newest window, and the seek then lands on the end
        // of the list.
        loadAt(null, VirtualScrollListener.NONE, true);
    }

    /**
     * Shows the current window again, scrolled to its anchor, without reloading it.
     */
    protected void showLoadedMessages() {
        // The flag is set before the refresh so the onLoadFinished it causes scrolls to the
        // current anchor.
        mSeekToAnchor = true;
        refreshContent(this, false);
    }

    @Override
    public void loadAtBottom() {
        seekToLast();
    }

    /**
     * Called when scrolling nears an edge of the window: the new window is built around the first
     * or last visible message, leaning in the scroll direction.
     */
    @Override
    public void loadMoreItems(int userScrollDirection) {
        // Scrolling up anchors on the first visible row, otherwise on the last one; e.g. moving
        // down with rows 40 to 55 visible makes the message at 55 the new anchor.
        int position = userScrollDirection == VirtualScrollListener.UP
                ? mLayoutManager.findFirstVisibleItemPosition()
                : mLayoutManager.findLastVisibleItemPosition();
        Long messageId = getMessageIdAt(position);
        // Null when that row is outside the loaded data or there is no usable cursor; no load will
        // follow to reset the listener's trigger, so it is reset here instead.
        if (messageId == null) {
            mScrollListener.resetTrigger();
            return;
        }
        ConversationMessageView anchor = new ConversationMessageView();
        anchor.setLocalId(messageId);
        // No seek, so the list stays where the user has scrolled it while the new window fills in
        // around it.
        loadAt(anchor, userScrollDirection, false);
    }

    @Override
    public void loadMoreDuringRapidScroll(int userScrollDirection) {
        // Handled like an ordinary edge load.
        loadMoreItems(userScrollDirection);
    }

    /**
     * A fling went past the loaded rows: the message at that list position is looked up and the
     * window moved there.
     */
    @Override
    public void positionOutOfRange(int position) {
        // Further reports during the same fling are dropped, so only the first position reported
        // is looked up.
        if (mOutOfRangeLookupRunning) {
            return;
        }
        mOutOfRangeLookupRunning = true;
        // The database query runs on AsyncTask's serial executor, off the main thread.
        new FindMessageAtPositionTask(this, mConversationId, position).execute();
    }

    /**
     * Runs on the main thread from onPostExecute, and only while the fragment is still added.
     */
    private void onMessageAtPositionFound(Long messageId) {
        mOutOfRangeLookupRunning = false;
        // Null when there was no active user, the query failed or the position is past the end;
        // the window then stays as it is, and the cleared flag lets the next report try again.
        if (messageId != null) {
            ConversationMessageView anchor = new ConversationMessageView();
            anchor.setLocalId(messageId);
            // No seek, since the list already shows that position after the fling; the new window
            // only fills its rows in.
            loadAt(anchor, VirtualScrollListener.NONE, false);
        }
    }

    /**
     * All three fields are read later by onCreateLoader and onLoadFinished, so they must be set
     * before the refresh starts a load.
     */
    private void loadAt(ConversationMessageView anchor, int userScrollDirection, boolean seekToAnchor) {
        mAnchor = anchor;
        mUserScrollDirection = userScrollDirection;
        mSeekToAnchor = seekToAnchor;
        refreshContent(this, true);
    }

    /**
     * The id of the message at a list position, or null when it is outside the loaded window.
     */
    protected Long getMessageIdAt(int position) {
        // The cursor is null before the first load and after a loader reset.
        Cursor cursor = mAdapter == null ? null : mAdapter.getCursor();
        // The checks run in order: type before cast, then moveToPosition fails when the position
        // is past the list's end, and isPositionInData fails for rows inside the list but outside
        // the loaded window.
        if (!(cursor instanceof VirtualCursor) || cursor.isClosed() || position < 0
                || !cursor.moveToPosition(position) || !((VirtualCursor) cursor).isPositionInData()) {
            return null;
        }
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    protected boolean isScrolledToBottom() {
        // Before setup the list counts as at the bottom.
        if (mLayoutManager == null || mAdapter == null) {
            return true;
        }
        // The last or second-to-last item being visible counts as the bottom; with 100 items, a
        // last visible position of 98 gives true and 97 gives false.
        return mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 2;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader needs the active user's context as well as the conversation.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null || mConversationId == null) {
            Log.w(TAG, "onCreateLoader called without active user or conversation");
            return null;
        }
        // The anchor and direction are taken when the loader is created; changing the fields later
        // affects only the next loader.
        MessageListCursorLoader loader = new MessageListCursorLoader(getActivity(), sdkContext,
                mConversationId, mAnchor);
        loader.setUserScrollDirection(mUserScrollDirection);
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A finished load is ignored until setupMessageList has built the adapter.
        if (mAdapter == null) {
            return;
        }
        // Null or any other cursor type empties the list instead of being shown.
        if (!(data instanceof VirtualCursor)) {
            mAdapter.swapCursor(null);
            return;
        }
        VirtualCursor cursor = (VirtualCursor) data;
        // The tag, reaction, mention and attachment data come only with a message list cursor.
        if (cursor instanceof MessageListVirtualCursor) {
            setSideData((MessageListVirtualCursor) cursor);
        }

        // Count and offset of the new window reach the adapter before the cursor swap that makes
        // it bind the new rows.
        mAdapter.setListCount(cursor.getCount());
        mAdapter.setOffset(cursor.getOffset());
        mAdapter.swapCursor(cursor);

        // Thresholds are recomputed from the new window so the listener fires near its edges, and
        // the trigger is rearmed for the next edge.
        mScrollListener.setTopThresholdPos(cursor.getOffset(), cursor.getCount());
        mScrollListener.setBottomThresholdPos(cursor.getOffset(), cursor.getCount());
        mScrollListener.resetTrigger();

        // With an empty result the flag stays set, so the next load that has rows still performs
        // the seek.
        if (mSeekToAnchor && cursor.getCount() > 0) {
            mSeekToAnchor = false;
            // Rows below the anchor include the anchor itself; with no anchor this is the end.
            int position = cursor.getCount() - cursor.getItemsBelowCount();
            position = Math.max(0, Math.min(cursor.getCount() - 1, position));
            // Offset 0 puts the chosen row at the top of the viewport.
            mLayoutManager.scrollToPositionWithOffset(position, 0);
        }

        // Placed after the swap because it waits for the layout that the swap causes.
        decryptShownMessages();
        // Runs last, so subclasses see the adapter already holding the new window.
        onMessagesLoaded(cursor);
    }

    /**
     * For subclasses: called after every load with the new window.
     */
    protected void onMessagesLoaded(VirtualCursor cursor) {
    }

    @SuppressWarnings("unchecked")
    private void setSideData(MessageListVirtualCursor cursor) {
        // The lists are used raw, which is what the unchecked warning is suppressed for. Each map
        // is replaced only when the cursor supplies one, so a null keeps the previous window's map
        // in the adapter.
        List tagViews = cursor.getMessageTagViews();
        if (tagViews != null) {
            mAdapter.setTagMap(TagHelper.convertListToMessageTagsMap(tagViews));
        }
        List userReactions = cursor.getMessageUserReactions();
        if (userReactions != null) {
            mAdapter.setUserReactionsMap(TagHelper.convertListToUserReactionsMap(userReactions));
        }
        if (cursor.getMessageReactions() != null) {
            mAdapter.setReactionsCount(cursor.getMessageReactions());
        }
        // Unlike the other maps, mentions are set on every load without a null check.
        mAdapter.setMentionsMap(EldeNorOrm.messageMentionModelAccess()
                .getMapFromList(cursor.getMessageMentionsList()));
        if (cursor.getAttachmentMap() != null) {
            mAdapter.setAttachmentMap(cursor.getAttachmentMap());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor the loader is about to release, so the adapter no longer reads from it.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Rows bind in the layout pass that follows the swap, so the set of shown encrypted messages
     * is read once that layout is done.
     */
    private void decryptShownMessages() {
        // Each load adds its own one-shot listener.
        mMessageListRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the work runs once per load and not on every later layout.
                mMessageListRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (mAdapter != null && sdkContext != null && !mAdapter.getMessagesToDecryptSet().isEmpty()) {
                    // The task gets a copy because the adapter's set is cleared right after this
                    // and keeps changing on the main thread while the task runs.
                    new DecryptMessagesTask(sdkContext, new HashSet<>(mAdapter.getMessagesToDecryptSet()))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mAdapter.clearDecryptList();
                }
            }
        });
    }

    @Override
    public void onUnreadMessageBound(View itemView, Long messageId) {
        // Only messages the user can see are marked read.
        if (isResumed()) {
            // Rows bound while the fragment is paused or stopped are skipped; the manager's timer
            // does the marking later, or onPause flushes it.
            mUnreadStateManager.scheduleReadTimer(messageId);
        }
    }

    @Override
    public UnreadStateManager getUnreadStateManager() {
        return mUnreadStateManager;
    }

    @Override
    public void onPositionSelected() {
        // The options bar is shown while the adapter has a long-pressed message selected.
        mMessageOptionsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPositionDeselected() {
        mMessageOptionsContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the long-press selection and its options bar.
     */
    protected void clearSelectedMessage() {
        if (mAdapter != null && mAdapter.getSelectedMessage() != null) {
            // Only called when a message is selected, so with no selection nothing changes.
            mAdapter.handleCoverClicked();
        }
    }

    @Override
    public void launchResultFragment(BaseFragment resultFragment, String title) {
        launchFragment(resultFragment, title);
    }

    @Override
    public void showBottomSheet(Long messageId) {
        // The sheet is made visible before the reactions for that message are loaded into it.
        mBottomSheet.setVisibility(View.VISIBLE);
        mReactionsBottomSheetView.loadReactions(messageId);
    }

    @Override
    public void hideBottomSheet() {
        mBottomSheet.setVisibility(View.GONE);
    }

    /**
     * Decrypts the given messages ahead of the background backlog; lists showing them update
     * through their loaders once the rows change.
     */
    public static class DecryptMessagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the copy made in decryptShownMessages, not the adapter's live set.
         */
        private final SdkContext mSdkContext;
        private final Set<Long> mMessageIds;

        public DecryptMessagesTask(SdkContext sdkContext, Set<Long> messageIds) {
            mSdkContext = sdkContext;
            mMessageIds = messageIds;
        }

        @Override
        public Void doInBackground(Void... unused) {
            try {
                // Priority decryption is started only when adding the ids returns true.
                if (CryptoWorker.addPriorityMessagesToDecrypt(mMessageIds)) {
                    CryptoWorker.startPriorityDecryption(EldeNorOrm.context(), mSdkContext);
                }
            } catch (Exception e) {
                // Any failure is logged and dropped, so the pool thread ends normally and the ids
                // are left to the regular background decryption.
                Log.e(TAG, "Failed to decrypt shown messages", e);
            }
            return null;
        }
    }

    /**
     * Reads the id of the message at a list position, in the list's own order.
     */
    private static class FindMessageAtPositionTask extends AsyncTask<Void, Void, Long> {
        /**
         * A weak reference, so a pending lookup does not keep a closed fragment in memory.
         */
        private final WeakReference<MessageListVirtualScrollBaseFragment> mFragmentRef;
        private final Long mConversationId;
        private final int mPosition;

        FindMessageAtPositionTask(MessageListVirtualScrollBaseFragment fragment, Long conversationId, int position) {
            mFragmentRef = new WeakReference<>(fragment);
            mConversationId = conversationId;
            mPosition = position;
        }

        @Override
        public Long doInBackground(Void... unused) {
            // The active user is read at run time on the background thread, not when the task was
            // created.
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            if (sdkContext == null) {
                return null;
            }
            Cursor cursor = null;
            try {
                // Only the id column is read; row index mPosition matches the list position only
                // while this selection and order match those of the list's loader.
                cursor = EldeNorOrm.conversationMessageViewAccess().getCursor(sdkContext.getUserId(),
                        new String[]{"_id"}, MessageAccess.selectionForConversationMessages(),
                        MessageAccess.selectionArgsForConversationMessages(mConversationId),
                        MessageAccess.DEFAULT_ORDER_BY_FOR_CONVERSATION);
                // moveToPosition fails when the position is past the last message, giving null.
                if (cursor != null && cursor.moveToPosition(mPosition)) {
                    return cursor.getLong(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to find message at position " + mPosition, e);
            } finally {
                // Closed on every path, including a failed query.
                CursorUtils.safeClose(cursor);
            }
            return null;
        }

        @Override
        public void onPostExecute(Long messageId) {
            MessageListVirtualScrollBaseFragment fragment = mFragmentRef.get();
            // The result is dropped when the fragment has been collected or is no longer added.
            if (fragment != null && fragment.isAdded()) {
                fragment.onMessageAtPositionFound(messageId);
            }
        }
    }
}
