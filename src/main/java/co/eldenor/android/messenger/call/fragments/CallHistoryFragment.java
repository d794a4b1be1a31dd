/*
 * Shows the call history of one conversation as a vertical list. newInstance stores the
 * conversation id in the arguments, and onCreateView inflates the layout and binds the
 * RecyclerView. onViewCreated then reads the id back, builds the list with an empty adapter and
 * starts loader 0. The loader's cursor, queried for that conversation and the active user context,
 * is converted to a list and swapped into the adapter.
 */
package co.eldenor.android.messenger.call.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.call.adapters.CallHistoryAdapter;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.CallHistoryView;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "Call History";

    /**
     * Argument key shared by newInstance and onViewCreated; the id only survives the round trip
     * because both use this key.
     */
    private static final String EXTRA_CONVERSATION_ID = "conversation id";

    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;

    private Long mConversationId;
    private CallHistoryAdapter mCallHistoryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_call_history, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Expects the arguments set by newInstance. The id has to be read before initLoader below,
        // because onCreateLoader uses it to build the query.
        mConversationId = getArguments().getLong(EXTRA_CONVERSATION_ID);
        buildRecyclerView();
        // loading data
        getLoaderManager().initLoader(0, null, this);
    }

    private void buildRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                layoutManager.getOrientation());
        // Starts with an empty list so the RecyclerView can be laid out before the first load
        // finishes; rows arrive later through swapList.
        mCallHistoryAdapter = new CallHistoryAdapter(getActivity(), new ArrayList<>());

        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mCallHistoryAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args passed in are ignored; the query depends only on the active user context
        // and mConversationId.
        return EldeNorOrm.callHistoryViewAccess().getCallHistoryLoader(getActivity(), MainApplication.getActiveUserContext(), mConversationId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished load replaces the adapter's whole list rather than adding to it, so a
        // reload shows exactly the current cursor contents.
        List<CallHistoryView> callList = EldeNorOrm.callHistoryViewAccess().convertCursorToList(MainApplication.getActiveUserContext(), data);
        mCallHistoryAdapter.swapList(callList);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Creates a fragment showing the call history of the given conversation.
     *
     * @param conversationId id of the conversation
     */
    public static CallHistoryFragment newInstance(Long conversationId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_CONVERSATION_ID, conversationId);

        CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
        callHistoryFragment.setArguments(args);
        return callHistoryFragment;
    }
}
