/*
 * Shows the active user's conversations in a ListView fed by a cursor loader. The loader's query
 * depends on mSearchText, mMemberCountFilter and the archived preference. Changing the search text
 * or the tab calls refreshContent to reload, and onLoadFinished swaps the cursor and chooses
 * between the list and the empty view. Event-bus subscriptions stop pull-to-refresh on
 * SyncFinished and switch on attachment mode when shared content loads. onResume re-attaches the
 * search listener that onPause removes, and opens any conversation that came back from
 * NewConversationActivity.
 */
package co.eldenor.android.messenger.conversation;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.adapters.ConversationCursorAdapter;
import co.eldenor.android.messenger.event.AttachmentsLoadEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.widget.SortTabWidget;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;

/**
 * The root screen: the user's conversations, searchable and filtered by the All / 1:1 / Group
 * tabs, with pull to refresh and a button for a new conversation. While shared or forwarded
 * attachments wait in AttachmentHelper, the list is in attachment mode: the conversation tapped
 * next receives them.
 */
public class ConversationListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ConversationListFragment.class.getName();

    /**
     * Member count filters of the conversation loader.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_ONE_ON_ONE = 1;
    private static final int FILTER_GROUP = 2;

    /**
     * Bound in onCreateView and null before then, which is why the event handlers check
     * mSwipeContainer and mAttachmentModeView for null.
     */
    @BindView(R.id.search_bar) BasicSearchBar mSearchBar;
    @BindView(R.id.cancel_attachment_mode_button) Button mCancelAttachmentModeButton;
    @BindView(R.id.attachment_mode_layout) View mAttachmentModeView;
    @BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeContainer;
    @BindView(R.id.list_view) ListView mListView;
    @BindView(R.id.noconversations_scrollview) ScrollView mEmptyView;
    @BindView(R.id.fab_conversation) FloatingActionButton mNewConversationFab;
    @BindView(R.id.sort_container) LinearLayout mSortContainerLL;
    @BindView(R.id.sort_conversations_by_all) SortTabWidget mAllSortTab;
    @BindView(R.id.sort_conversations_by_one) SortTabWidget mOneOnOneSortTab;
    @BindView(R.id.sort_conversations_by_group) SortTabWidget mGroupSortTab;

    /**
     * Created once and reused when the view is recreated; the loader swaps its cursors into it.
     */
    private ConversationCursorAdapter mAdapter;
    /**
     * Kept across onPause and written back into the search bar on resume; null means no search.
     */
    private String mSearchText;
    /**
     * Compared with the SortTabWidget ids to mark the selected tab, and passed to the loader as
     * its member count filter.
     */
    private int mMemberCountFilter = FILTER_ALL;
    /**
     * A conversation to open once this fragment is resumed; -1 for none.
     */
    private long mPendingConversationId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(co.eldenor.messenger.R.layout.fragment_conversation_list, container, false);
        // Binding must come before the setup calls, which all use the bound views.
        ButterKnife.bind(this, view);

        setupSortTabs();
        setupAdapter();
        setupListeners();
        registerOnEventBus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent(this, false);
        setupSearchBar();
        // Attachments may have been added or cleared while another screen was in front.
        updateAttachmentMode();
        // Also runs here, besides onActivityResult, because the result can arrive before the
        // fragment is resumed.
        openPendingConversation();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSearchBar != null) {
            // Detached so that text changes while paused do not reload the list; onResume attaches
            // a new listener.
            mSearchBar.setOnSearchTextChangedListener(null);
        }
        // Paired with restoreScrollPosition in onLoadFinished.
        saveScrollPosition(mListView);
    }

    /**
     * The list shows new messages itself, so no toast is needed while it is visible.
     */
    public boolean shouldShowNewMessageToasts() {
        return !isVisible();
    }

    /**
     * Each tab handler only changes the filter, and choosing the tab that is already selected does
     * nothing.
     */
    public void onAllClick(View view) {
        setMemberCountFilter(FILTER_ALL);
    }

    public void onOneAnrOneClick(View view) {
        setMemberCountFilter(FILTER_ONE_ON_ONE);
    }

    public void onGroupClick(View view) {
        setMemberCountFilter(FILTER_GROUP);
    }

    /**
     * A new or reused conversation from NewConversationActivity (request 111) is opened once
     * MainActivity has made this list the root again. The list may have just been added, so the
     * conversation waits until it is resumed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MainApplication.REQUEST_NEW_CONVERSATION
                || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Prefers NEW_CONVERSATION_ID and falls back to EXISTING_CONVERSATION_ID. With neither
        // extra the id stays -1 and nothing opens.
        mPendingConversationId = data.getLongExtra(NewConversationActivity.NEW_CONVERSATION_ID,
                data.getLongExtra(NewConversationActivity.EXISTING_CONVERSATION_ID, -1));
        openPendingConversation();
    }

    private void openPendingConversation() {
        // An id of 0 or less means nothing to open. The id is cleared after launching, so a later
        // resume does not open the conversation again.
        if (mPendingConversationId > 0 && isResumed()) {
            new TagHelper.LaunchSelectedTaggedItemConversationTask(getActivity(), mPendingConversationId, null).execute();
            mPendingConversationId = -1;
        }
    }

    @Subscribe
    public void onSyncFinished(SyncFinished syncFinished) {
        if (mSwipeContainer != null) {
            // Stops the spinner for any finished sync, including syncs not started by
            // pull-to-refresh.
            mSwipeContainer.setRefreshing(false);
        }
    }

    /**
     * Shared content loaded by ExternalAttachmentsLoadTask is kept for the conversation the user
     * picks next.
     */
    @Subscribe
    public void onAttachmentsLoadEvent(AttachmentsLoadEvent event) {
        if (event.getException() != null) {
            // The sources are still handed on after an error is shown.
            showException(event.getException());
        }
        AttachmentHelper.loadExternalAttachments(event.getSources());
        // Shows the attachment-mode banner now that AttachmentHelper holds the sources.
        updateAttachmentMode();
    }

    private void setupSortTabs() {
        // Tab ids equal the filter constants, which is how markSelectedTab matches the current
        // filter. The Group tab gets no separator.
        mAllSortTab.setSortTabId(FILTER_ALL);
        mAllSortTab.setLabelText("All");
        mAllSortTab.showSeparator();
        mOneOnOneSortTab.setSortTabId(FILTER_ONE_ON_ONE);
        mOneOnOneSortTab.setLabelText("1:1");
        mOneOnOneSortTab.showSeparator();
        mGroupSortTab.setSortTabId(FILTER_GROUP);
        mGroupSortTab.setLabelText("Group");
        markSelectedTab();
    }

    private void markSelectedTab() {
        SortTabWidget[] tabs = {mAllSortTab, mOneOnOneSortTab, mGroupSortTab};
        for (SortTabWidget tab : tabs) {
            // Exactly one tab is selected as long as the filter is one of the three constants.
            if (tab.getSortTabId() == mMemberCountFilter) {
                tab.markAsSelected();
            } else {
                tab.unselect();
            }
        }
    }

    private void setMemberCountFilter(int filter) {
        // Ignoring a repeated choice avoids a needless reload.
        if (mMemberCountFilter != filter) {
            mMemberCountFilter = filter;
            markSelectedTab();
            refreshContent(this, true);
        }
    }

    private void setupAdapter() {
        if (mAdapter == null) {
            mAdapter = new ConversationCursorAdapter(getActivity(), null);
        }
        // Each newly created ListView must be given the adapter again.
        mListView.setAdapter(mAdapter);
    }

    private void setupListeners() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                // A null item ignores the tap, for instance when no cursor is loaded.
                if (cursor != null) {
                    navigateToConversation(cursor);
                }
            }
        });

        mNewConversationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewConversation();
            }
        });

        mCancelAttachmentModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the pending attachments and hides the banner.
                AttachmentHelper.clear();
                updateAttachmentMode();
            }
        });

        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext == null) {
                    // Without a signed-in user there is nothing to sync, so the spinner stops at
                    // once instead of waiting for SyncFinished.
                    mSwipeContainer.setRefreshing(false);
                    return;
                }
                // The spinner stops when SyncFinished arrives.
                SdkServiceLauncher.performSync(MainApplication.getAppContext(), sdkContext);
            }
        });
    }

    private void setupSearchBar() {
        mSearchBar.setHint("Search conversations");
        // The text is restored before the listener is attached. setText fires the text watcher,
        // but with the old listener removed in onPause this causes no reload.
        mSearchBar.setText(mSearchText);
        mSearchBar.setOnSearchTextChangedListener(new BasicSearchBar.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String searchText) {
                mSearchText = searchText;
                // Each change of the text, keystroke by keystroke, reloads the list with the new
                // search text.
                refreshContent(ConversationListFragment.this, true);
            }
        });
    }

    private void updateAttachmentMode() {
        if (mAttachmentModeView != null) {
            // Attachment mode covers both attachments already held by AttachmentHelper and a
            // shared intent whose content is not loaded yet.
            boolean attachmentMode = AttachmentHelper.hasAttachments()
                    || AttachmentHelper.getExternalAttachmentsIntent() != null;
            mAttachmentModeView.setVisibility(attachmentMode ? View.VISIBLE : View.GONE);
        }
    }

    private void startNewConversation() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }
        Intent intent = new Intent(getActivity(), NewConversationActivity.class);
        // Tells the new screen, under the sdk_user_id extra, which user it works for.
        intent.putExtra("sdk_user_id", sdkContext.getUserId());
        // Started from the activity, which hands request 111 back to this list (onActivityResult).
        getActivity().startActivityForResult(intent, MainApplication.REQUEST_NEW_CONVERSATION);
    }

    private void navigateToConversation(Cursor cursor) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return;
        }
        // Maps the row the cursor is on into a fresh ActiveConversationView for the active user.
        ActiveConversationView conversation = EldeNorOrm.activeConversationViewAccess()
                .fromCursor(sdkContext.getUserId(), new ActiveConversationView(), cursor, false);

        MessageListFragment fragment = new MessageListFragment();
        fragment.setConversationId(conversation.getLocalId());
        fragment.setMemberId(conversation.getSelfMemberId());
        fragment.setIsConversationRemoved(conversation.getRemoved());
        fragment.setIsConversationMuted(conversation.getMuted());
        fragment.setIsConversationArchived(conversation.getHidden());
        fragment.setModerator(conversation.getModerator());
        fragment.setSeekToFirstUnread(true);

        // A blank subject falls back to the member names for the screen title.
        String subject = StringUtils.isBlank(conversation.getSubject())
                ? conversation.getMemberNames() : conversation.getSubject();
        launchFragment(fragment, "Messages", subject);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "onCreateLoader called with null sdkContext");
            return null;
        }
        // The archived preference is read on every load, so changing it takes effect on the next
        // refresh.
        boolean showArchived = MainPreferences.getInstance().getShowArchivedState();
        return EldeNorOrm.activeConversationViewAccess().getCursorLoaderBySelfMemberUserOid(
                getActivity(), sdkContext.getUserId(), true, showArchived, mSearchText,
                mMemberCountFilter, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            return;
        }
        // swapCursor, unlike changeCursor, does not close the old cursor, which stays owned by the
        // loader.
        mAdapter.swapCursor(data);
        boolean empty = data == null || data.getCount() == 0;
        // The hint to start a conversation is only for an unfiltered empty list.
        boolean showEmptyView = empty && StringUtils.isBlank(mSearchText) && mMemberCountFilter == FILTER_ALL;
        // For example, a search with no match shows the empty list area rather than the hint to
        // start a conversation.
        mEmptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        mSwipeContainer.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);
        if (!empty) {
            // The saved position is restored only when there are rows to scroll to.
            restoreScrollPosition(mListView);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Releases the adapter's hold on the cursor before the loader closes it.
            mAdapter.swapCursor(null);
        }
    }
}
