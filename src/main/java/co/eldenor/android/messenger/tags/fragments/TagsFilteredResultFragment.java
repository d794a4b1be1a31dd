/*
 * Builds one sectioned list of the items found for a set of tag groups, optionally narrowed to one
 * conversation. onCreate reads the arguments fixed by newInstance and picks one of two adapters;
 * each of the adapter's sections carries its own cursor loader. Each time the view is created, a
 * background task first rewrites which tag groups the active user has selected, and only then
 * starts or restarts one loader per section. Each finished load fills its section, refreshes the
 * combined adapter and schedules decryption of the encrypted message ids gathered in a shared set.
 * An options menu lets the user pick items and remove this screen's tags from them.
 */
package co.eldenor.android.messenger.tags.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.common.adapter.MultiCursorRecyclerViewAdapter;
import co.eldenor.android.messenger.common.adapter.SectionDataAdapter;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListVirtualScrollBaseFragment;
import co.eldenor.android.messenger.tags.adapter.SelectedDataRecyclerViewAdapter;
import co.eldenor.android.messenger.tags.adapter.SelectedMessagesAdapter;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.messenger.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows what carries the given tag groups: related tags, conversations, messages and attachments,
 * one section each. With a conversation id it shows only that conversation's starred or pinned
 * messages and attachments. The result views read the tag groups' "selected" state, so the given
 * groups are selected (and all others unselected) before the sections load.
 */
public class TagsFilteredResultFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = TagsFilteredResultFragment.class.getSimpleName();

    /**
     * Argument keys. The conversation key is present only when a conversation id was given, and
     * onCreate checks for it with containsKey.
     */
    private static final String ARG_TAG_GROUP_IDS = "tag_group_ids";
    private static final String ARG_CONVERSATION_ID = "conversation_id";

    private RecyclerView mResultRecyclerView;
    private View mProgressSpinner;
    private MultiCursorRecyclerViewAdapter mAdapter;
    private long[] mTagGroupIds;
    /**
     * Null when the screen was opened without a conversation; it is a boxed Long so that no
     * conversation can be told apart from id 0.
     */
    private Long mConversationId;

    /**
     * Ids of encrypted messages the message section has shown; they are decrypted first.
     */
    private final Set<Long> mMessagesToDecryptSet = new HashSet<>();

    /**
     * Opening without a conversation always leads to the adapter over all the given groups.
     */
    public static TagsFilteredResultFragment newInstance(long[] tagGroupIds) {
        return newInstance(null, tagGroupIds);
    }

    public static TagsFilteredResultFragment newInstance(Long conversationId, long[] tagGroupIds) {
        Bundle args = new Bundle();
        args.putLongArray(ARG_TAG_GROUP_IDS, tagGroupIds);
        // Bundle.putLong needs a primitive, so a null id is represented by leaving the key out.
        if (conversationId != null) {
            args.putLong(ARG_CONVERSATION_ID, conversationId);
        }
        TagsFilteredResultFragment fragment = new TagsFilteredResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the live set, not a copy, so ids added through it are picked up by the next
     * decryptShownMessages run.
     */
    public Set<Long> getMessagesToDecryptSet() {
        return mMessagesToDecryptSet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mTagGroupIds = args.getLongArray(ARG_TAG_GROUP_IDS);
        if (args.containsKey(ARG_CONVERSATION_ID)) {
            mConversationId = args.getLong(ARG_CONVERSATION_ID);
        }

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // The messages adapter needs a conversation, an active user and at least one group, and it
        // uses only the first group: conversation 7 with groups {3, 5} shows group 3 only. If any
        // condition fails, even with a conversation given, the screen falls back to the adapter
        // over all groups.
        if (mConversationId != null && sdkContext != null && mTagGroupIds.length > 0) {
            mAdapter = new SelectedMessagesAdapter(getContext(), this, mConversationId, sdkContext, mTagGroupIds[0]);
        } else {
            mAdapter = new SelectedDataRecyclerViewAdapter(getContext(), this, mTagGroupIds);
        }
        // Without this call, the menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tags_delete, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Select turns delete mode on, in which taps pick items; Delete removes this screen's tags from
     * the picked ones and turns it off.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_select) {
            mAdapter.setDeleteMode(true);
        } else if (item.getItemId() == R.id.option_delete) {
            mAdapter.deleteSelectedItems(MainApplication.getActiveUserContext());
            mAdapter.clearToBeDeleted();
            mAdapter.setDeleteMode(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Both handled items change how rows draw, so every row is rebound; returning true
        // consumes the item.
        mAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tags_filtered_result, container, false);
        mResultRecyclerView = view.findViewById(R.id.filtered_result_recycler_view);
        mProgressSpinner = view.findViewById(R.id.progressbar_spinner);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mResultRecyclerView.setLayoutManager(layoutManager);
        mResultRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                layoutManager.getOrientation()));
        // The adapter is created once in onCreate, so a recreated view gets the same adapter and
        // the cursors its sections already hold.
        mResultRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Selected again whenever the view comes back, since a deeper result screen changes it.
        new SelectTagGroupsTask().execute();
    }

    /**
     * Loader ids are section indexes.
     */
    private void startLoaders() {
        if (mProgressSpinner != null) {
            // The spinner stays up only until the first section finishes, since onLoadFinished
            // hides it whichever loader completes.
            mProgressSpinner.setVisibility(View.VISIBLE);
        }
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        for (int i = 0; i < mAdapter.getSections().size(); i++) {
            // Loader id i is section i. initLoader on an existing id would hand back the old
            // cursor, so restartLoader forces a new query that sees the selection just written.
            if (loaderManager.getLoader(i) == null) {
                loaderManager.initLoader(i, null, this);
            } else {
                loaderManager.restartLoader(i, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids at or beyond the section count get no loader.
        if (id >= mAdapter.getSections().size()) {
            return null;
        }
        return mAdapter.getSections().get(id).getLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        SectionDataAdapter section = mAdapter.getSections().get(loader.getId());
        section.setCursor(data);
        // A section whose cursor is null or has no rows is hidden rather than shown empty.
        section.hideSection(data == null || data.getCount() == 0);
        if (mProgressSpinner != null) {
            mProgressSpinner.setVisibility(View.GONE);
        }
        // Rebuilds the adapter's positions over all section cursors, so rows added or removed in
        // this section show up.
        mAdapter.resetCursor();
        decryptShownMessages();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor must not be used after a reset, so the section lets go of it and the adapter
        // recomputes its positions without it.
        mAdapter.getSections().get(loader.getId()).setCursor(null);
        mAdapter.resetCursor();
    }

    /**
     * Rows bind right after resetCursor, so the set is read once they have been laid out.
     */
    private void decryptShownMessages() {
        // With no view yet, no rows have bound and there is nothing to decrypt.
        if (mResultRecyclerView == null) {
            return;
        }
        // post runs the block after the pending layout pass, by which time binding has filled the
        // set.
        mResultRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext != null && !mMessagesToDecryptSet.isEmpty()) {
                    // The task gets a copy, so rows that bind meanwhile can keep adding to the
                    // live set while the task iterates.
                    new MessageListVirtualScrollBaseFragment.DecryptMessagesTask(sdkContext, new HashSet<>(mMessagesToDecryptSet))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Leaves exactly this screen's tag groups selected, then loads the sections.
     */
    private class SelectTagGroupsTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... unused) {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // Without a user or ids nothing is changed, yet onPostExecute still starts the
            // loaders.
            if (sdkContext == null || mTagGroupIds == null) {
                return null;
            }
            TagGroupAccess tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
            // Every selected group of the user is unselected first; doing this after the loop
            // would undo the selection made below.
            tagGroupAccess.updateAllSelectValues(sdkContext.getUserId(), TagGroupAccess.SELECT,
                    TagGroupAccess.UNSELECT);
            for (long tagGroupId : mTagGroupIds) {
                TagGroupModel tagGroup = tagGroupAccess.getTagGroupById(sdkContext.getUserId(), tagGroupId);
                // Each given group is marked selected; the loaders started afterwards read this
                // state.
                tagGroupAccess.updateTagGroupSelectedState(sdkContext.getUserId(), tagGroup,
                        TagGroupAccess.SELECT);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // The fragment may have been detached while the task ran, and its loaders need an
            // attached fragment.
            if (isAdded()) {
                startLoaders();
            }
        }
    }
}
