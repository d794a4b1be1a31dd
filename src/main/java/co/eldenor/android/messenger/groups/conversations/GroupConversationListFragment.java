/*
 * Shows the conversations of one group in a list filled from a cursor loader. onCreateView binds
 * the views, reads the group id from the arguments, sets up the click listener and adapter, then
 * calls refreshContent with this fragment as the loader callbacks. onCreateLoader queries
 * conversations for the active user and that group; onLoadFinished hands the cursor to the adapter
 * and switches between the list and the empty view. Tapping a row opens a MessageListFragment for
 * that conversation, and the scroll position saved on pause is restored once a non-empty cursor
 * arrives.
 */
package co.eldenor.android.messenger.groups.conversations;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.adapters.ConversationCursorAdapter;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

public class GroupConversationListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = GroupConversationListFragment.class.getName();

    @BindView(R.id.group_conversation_list)
    ListView mGroupConversationList;

    @BindView(R.id.empty_view)
    TextView mEmptyView;

    /**
     * Sentinel for "no group id"; onCreateLoader returns no loader while it still holds -1.
     */
    private long mGroupId = -1;

    private ConversationCursorAdapter mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup vg,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_group_conversations, vg, false);
        ButterKnife.bind(this, view);

        // Needs an arguments bundle, and must run before refreshContent so onCreateLoader sees the
        // real group id.
        mGroupId = getArguments().getLong("group_id");

        setupListeners();
        setupAdapter();
        registerOnEventBus();
        // Called last so the adapter and mGroupId are both ready before any loader callback can
        // arrive.
        refreshContent(this, false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restored in onLoadFinished when the reloaded cursor has at least one row.
        saveScrollPosition(mGroupConversationList);
    }

    private void setupListeners() {
        mGroupConversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    final View clickedView,
                                    final int position,
                                    final long id) {
                try {
                    // The adapter's item is its cursor moved to the tapped row, so the
                    // AccessHelper reads below take that row's columns.
                    final Cursor cursor = (Cursor)mAdapter.getItem(position);
                    final long groupId = AccessHelper.getConversationId(cursor);
                    final String subject = AccessHelper.getConversationSubject(cursor);
                    // The value read as the conversation id is what MessageListFragment receives,
                    // and the subject becomes the screen title argument.
                    navigateToConversation(groupId, subject);
                } catch (FieldNotFoundException e) {
                    Log.e(TAG, "Failed to get conversation id", e);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e(TAG, "Cursor index invalid", e);
                }
            }
        });
    }

    private void navigateToConversation(long conversationId, String subject) {
        final MessageListFragment fragment = new MessageListFragment();
        fragment.setConversationId(conversationId);
        launchFragment(fragment, "Messages", subject);
    }

    private void setupAdapter() {
        // The adapter is created once, with no cursor, and reused if the view is created again;
        // rows appear only after onLoadFinished swaps a cursor in.
        if (mAdapter == null) {
            mAdapter = new ConversationCursorAdapter(getActivity(), null);
        }
        mGroupConversationList.setAdapter(mAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        final SdkContext sdkContext = MainApplication.getActiveUserContext();
        // Returning null from onCreateLoader means no loader is created, so the list stays as it
        // is.
        if (sdkContext == null) {
            Log.w(TAG, "onCreateLoader called with null sdkContext");
            return null;
        }

        if (mGroupId == -1) {
            Log.w(TAG, "onCreateLoader called with null groupId");
            return null;
        }

        final Loader<Cursor> loader =
                EldeNorOrm.groupConversationViewAccess().getCursorLoaderBySelfMemberUserOidAndGroup(
                        getActivity(),
                        sdkContext.getUserId(),
                        mGroupId);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (mAdapter != null) {
            // swapCursor does not close the previous cursor; the loader owns and closes the
            // cursors it delivers.
            mAdapter.swapCursor(cursor);
            // A null cursor and a cursor with zero rows both hide the list and show the empty
            // view.
            if (cursor != null && cursor.getCount() > 0) {
                restoreScrollPosition(mGroupConversationList);
                mGroupConversationList.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mGroupConversationList.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the adapter's reference so it does not read a cursor the loader is about to
            // close.
            mAdapter.swapCursor(null);
        }
    }

}
