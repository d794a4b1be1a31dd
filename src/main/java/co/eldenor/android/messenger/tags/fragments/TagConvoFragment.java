/*
 * Shows the tags of one conversation as a searchable list and lets the user create a new label tag
 * from the search text. Each search change restarts loader 1, which reads the user's tag groups
 * filtered by the search text. When loader 1 finishes, its cursor goes to TagsAdapterHelper and
 * loader 2 is restarted to read this conversation's tags, after which the progress spinner is
 * hidden. The adapter and helper are built in onCreate, views are bound in onCreateView and set up
 * in onViewCreated, and the first load starts in onActivityCreated, so views and adapter exist
 * before any loader result arrives.
 */
package co.eldenor.android.messenger.tags.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.tags.TagsAdapterHelper;
import co.eldenor.android.messenger.tags.adapter.ItemTagsRecyclerViewAdapter;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.dao.view.TagViewAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback for both cursor loaders and as the ProgressBarDisplay handed to the item
 * adapter.
 */
public class TagConvoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemTagsRecyclerViewAdapter.ProgressBarDisplay {

    public static final String TAG_CONVO_FRAGMENT = "Conversation Tags";
    /**
     * Read from the arguments, so it is 0 when newInstance was given null, because Bundle.getLong
     * returns 0 for a missing key.
     */
    private Long mCurrentConversationLocalId;

    private SdkContext mSdkContext;
    private TagGroupAccess mTagGroupAccess;
    private TagViewAccess mTagAccess;

    private List<TagGroupModel> mFilteredTagGroups;

    private ItemTagsRecyclerViewAdapter mAdapter;
    /**
     * Built on the same adapter and the same "conversation_id" key, and receives the cursors of
     * both loaders.
     */
    private TagsAdapterHelper mTagsAdapterHelper;


    @BindView(R.id.basicSearchBar)
    BasicSearchBar mBasicSearchBar;
    @BindView(R.id.add_label_button)
    Button mAddLabelButton;
    @BindView(R.id.tags_fragment_RecyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.progress_bar_spinner_layout)
    RelativeLayout mProgressBarSpinnerRL;

    /**
     * Read when the loaders are created, so it must be set before restartLoaders runs, as the
     * listener below does.
     */
    private String mSearchText;
    /**
     * The add button is enabled only for non-empty text that
     * TagGroupAccess.isTagGroupTypeStarOrPin rejects, so empty text and star or pin names cannot
     * be added as labels.
     */
    private BasicSearchBar.OnSearchTextChangedListener mTagSearchChangedListener = new BasicSearchBar.OnSearchTextChangedListener() {
        public void onSearchTextChanged(String s) {
            mSearchText = s;
            restartLoaders();
            // The button field is nulled by unbind, so it is checked before use.
            if (mAddLabelButton != null) {
                if (s.equals("")) {
                    mAddLabelButton.setEnabled(false);
                } else {
                    mAddLabelButton.setEnabled(!TagGroupAccess.isTagGroupTypeStarOrPin(s));
                }
            }
            updateAdapter();
        }
    };

    public TagConvoFragment() {}

    /**
     * Stores the id under the "Item CRYPTO_ID" key that onCreate reads; a null id leaves the key
     * out.
     */
    public static TagConvoFragment newInstance(Long currentConversationLocalId) {
        Bundle args = new Bundle();
        if (currentConversationLocalId != null) {
            args.putLong("Item CRYPTO_ID", currentConversationLocalId);
        }
        TagConvoFragment fragment = new TagConvoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentConversationLocalId = getArguments().getLong("Item CRYPTO_ID");

        mTagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        mTagAccess = EldeNorOrm.tagViewAccess();
        mFilteredTagGroups = new ArrayList<>();

        mSdkContext = MainApplication.getActiveUserContext();

        // Created once per fragment, before any view exists, with this fragment as its
        // ProgressBarDisplay so it can show or hide the spinner.
        mAdapter = new ItemTagsRecyclerViewAdapter(getActivity(),
                "conversation_id", mCurrentConversationLocalId, false,
                this);
        mTagsAdapterHelper = new TagsAdapterHelper(mAdapter, "conversation_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_convo, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The RecyclerView is only bound after onCreateView, so setup runs here and not in
        // onCreate.
        setupRecyclerView();

        mBasicSearchBar.setHint("Search tags");
        mBasicSearchBar.setOnSearchTextChangedListener(mTagSearchChangedListener);
        // Disabled at start because the search text is empty, matching the rule the search
        // listener applies.
        mAddLabelButton.setEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mSearchText is still null here unless the search bar has already reported text, so the
        // first loader 1 is built with a null filter.
        restartLoaders();
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The divider uses the layout manager's orientation so lines run between the vertical
        // rows.
        RecyclerView.ItemDecoration divider = new DividerItemDecoration(
                mRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setAdapter(mAdapter);
    }

    @OnClick(R.id.add_label_button)
    public void onClick() {
        addLabel();
    }

    /**
     * Hands the same mFilteredTagGroups list object to the adapter on each call.
     */
    private void updateAdapter() {
        mAdapter.swapTagGroupsList(mFilteredTagGroups);
    }

    /**
     * Creates a tag group of type "label" whose value is the current search text and runs
     * CreateTagTask for this conversation, then clears the search bar and hides the keyboard.
     */
    private void addLabel() {
        String txt = mBasicSearchBar.getText();
        TagGroupModel tagGroupModel = new TagGroupModel();
        tagGroupModel.setValue(txt);
        tagGroupModel.setType("label");
        new TagHelper.CreateTagTask(tagGroupModel, "conversation_id", mCurrentConversationLocalId)
                .execute();
        mBasicSearchBar.setText("");
        hideKeyboard();
    }

    private void hideKeyboard() {
        // The window token comes from the add button, so nothing is done once the button is
        // unbound.
        if (mAddLabelButton != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddLabelButton.getWindowToken(), 0);
        }
    }

    /**
     * Both loaders use the active user's id and the current search text; loader 2 also narrows to
     * mCurrentConversationLocalId. Any other id returns null.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> loader = null;

        // Loader 1: all tag groups, loader 2: the tags of this conversation
        if (id == 1) {
            loader = mTagGroupAccess.getAllCursorLoader(getActivity(), mSdkContext.getUserId(), mSearchText);
        } else if (id == 2) {
            loader = mTagAccess.getLoaderForConversationTags(getActivity(), mSdkContext.getUserId(), mCurrentConversationLocalId, mSearchText);
        }
        return loader;
    }

    /**
     * Loader 2 is only restarted from loader 1's result, so the selected tags are applied after
     * the tag group list for the same search.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        if (loader == null) {
            return;
        }

        // A null cursor clears the list and returns early, so the progress bar is left as it was.
        if (cursor == null) {
            mAdapter.swapTagGroupsList(new ArrayList<TagGroupModel>());
            return;
        }

        if (loader.getId() == 1) {
            mTagsAdapterHelper.setupAllTagGroups(cursor);

            // Load the tags of this conversation once all tag groups are set up
            LoaderManager.getInstance(this).restartLoader(2, null, this);

        } else if (loader.getId() == 2) {
            mTagsAdapterHelper.setupSelectedTags(cursor);

            // The tags of this conversation are loaded, so the progress bar is hidden
            hideProgressBar();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) { }

    /**
     * Only loader 1 is restarted; loader 2 follows from its result.
     */
    private void restartLoaders() {
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void showProgressBar() {
        mProgressBarSpinnerRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        // Also called here when loader 2 delivers its cursor.
        mProgressBarSpinnerRL.setVisibility(View.GONE);
    }
}
