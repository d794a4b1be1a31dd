/*
 * Shows the user's tag groups as a searchable list split into sections, and each section is filled
 * by its own cursor loader. When the view is created, it starts a background task that adds star
 * and pin groups, wires up the search bar and attaches the adapter. It then clears every group's
 * selected state in the background and starts one loader per section, using the section index as
 * the loader id. Typing in the search bar pushes the text into the search sections and restarts
 * all loaders. Each finished load hands its cursor to the matching section, after which sections
 * are hidden or shown and the adapter rebuilds. The options menu switches the adapter's delete
 * mode.
 */
package co.eldenor.android.messenger.tags;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.adapter.MultiCursorModelRecyclerViewAdapter;
import co.eldenor.android.messenger.common.adapter.SectionModelDataAdapter;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.adapter.SearchTagsAdapter;
import co.eldenor.android.messenger.tags.sections.SearchTagsViewSection;
import co.eldenor.android.messenger.tags.sections.StarAndPinSection;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.util.StringUtils;

import co.eldenor.android.messenger.R;

import java.util.List;

/**
 * Serves as the loader callbacks for every section and as the result fragment handed to the
 * adapter's sections, so sections can open follow-up screens through launchResultFragment.
 */
public class TagsSearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ResultFragment {

    private static final String TAG = TagsSearchFragment.class.getSimpleName();
    /**
     * Owns the section list, and a section's index in it doubles as its loader id, so the order in
     * which sections are added fixes which loader feeds which section.
     */
    private MultiCursorModelRecyclerViewAdapter mDataRVAdapter;

    @BindView(R.id.filtered_result_recycler_view)
    RecyclerView mFilteredResultRecyclerView;
    @BindView(R.id.search_bar)
    BasicSearchBar mSearchBar;
    @BindView(R.id.progressbar_spinner)
    RelativeLayout mProgressBarSpinnerRL;

    /**
     * Latest search bar text, null until the user types; updateSectionView reads it to hide the
     * star and pin section while a non-blank search is active.
     */
    private String mSearchText;
    private TagGroupAccess mTagGroupAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here so the star and pin task and UnselectAsycTask both use this access
        // object.
        mTagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        mDataRVAdapter = new SearchTagsAdapter(getContext(), this);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(co.eldenor.messenger.R.menu.tags_delete, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Select turns delete mode on, in which taps pick labels; Delete deletes the picked ones and
     * turns it off.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == co.eldenor.messenger.R.id.option_select) {
            mDataRVAdapter.setDeleteMode(true);
        } else if (item.getItemId() == co.eldenor.messenger.R.id.option_delete) {
            mDataRVAdapter.deleteSelectedItems(MainApplication.getActiveUserContext());
            // The picked set is emptied after deleting so the next Select starts with nothing
            // picked.
            mDataRVAdapter.clearToBeDeleted();
            mDataRVAdapter.setDeleteMode(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Both handled items change how rows draw, so the whole list is rebound; unhandled items
        // return above and skip this.
        mDataRVAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(co.eldenor.messenger.R.layout.fragment_tags_search, container, false);
        // Fills the @BindView fields from the inflated view; they stay null until this runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSearchBar();
        SdkContext userContext = MainApplication.getActiveUserContext();
        // Runs on a background thread, and nothing here waits for it before the loaders start.
        TagHelper.AddStarAndPinToTagGroupTask addStarAndPinToTagGroupTask = new TagHelper.AddStarAndPinToTagGroupTask(userContext, mTagGroupAccess);
        addStarAndPinToTagGroupTask.execute();
        setupAdapter();
        // AsyncTask.execute queues tasks on one serial executor, so this runs after the star and
        // pin task above.
        new UnselectAsycTask().execute();
        startLoaders();
    }

    private void startLoaders() {
        // Loader ids equal section indexes, e.g. three sections start loaders 0, 1 and 2.
        for (int i = 0; i < mDataRVAdapter.getSections().size(); i++) {
            startLoader(i);
        }
    }

    private void setupAdapter() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mFilteredResultRecyclerView.setLayoutManager(llm);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mFilteredResultRecyclerView.getContext(),
                llm.getOrientation());
        mFilteredResultRecyclerView.addItemDecoration(dividerItemDecoration);
        // Keeps an adapter that is already attached instead of replacing it.
        if (mFilteredResultRecyclerView.getAdapter() == null){
            mFilteredResultRecyclerView.setAdapter(mDataRVAdapter);
        }
    }

    private void updateSectionView() {
        for (SectionModelDataAdapter sectionDataAdapter : mDataRVAdapter.getSections()) {
            // A section is hidden when it has no cursor or no rows, or when it is the star and pin
            // section and the search text is not blank; e.g. searching "work" hides star and pin
            // even if it has rows.
            if (sectionDataAdapter.getCursor() == null || sectionDataAdapter.getCursor().getCount() == 0
                    || (!StringUtils.isBlank(mSearchText) && sectionDataAdapter instanceof StarAndPinSection)) {
                sectionDataAdapter.hideSection(true);
            } else {
                sectionDataAdapter.hideSection(false);
            }
        }
    }

    private void setupSearchBar() {
        mSearchBar.setHint(getString(co.eldenor.messenger.R.string.search_tags));
        mSearchBar.setOnSearchTextChangedListener(new BasicSearchBar.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String searchText) {
                // Stored before the loaders restart so updateSectionView in onLoadFinished sees
                // the new text.
                mSearchText = searchText;
                for (SectionModelDataAdapter sectionDataAdapter : mDataRVAdapter.getSections()) {
                    // Only SearchTagsViewSection sections filter by text; the other sections
                    // reload with no change to their query.
                    if (sectionDataAdapter instanceof SearchTagsViewSection) {
                        ((SearchTagsViewSection) sectionDataAdapter).setSearchText(searchText);
                    }
                }
                // Restarts every section's loader, and after onViewCreated each one already
                // exists, so each goes through restartLoader.
                startLoaders();
            }
        });
    }

    private void startLoader(int loaderId) {
        // Null-checked because this field is only set once ButterKnife.bind has run.
        if (mProgressBarSpinnerRL != null) {
            mProgressBarSpinnerRL.setVisibility(View.VISIBLE);
        }
        Loader<Cursor> loader = LoaderManager.getInstance(this).getLoader(loaderId);
        // initLoader is used on first use; afterwards restartLoader drops the old results and
        // calls onCreateLoader again, so a new search text takes effect.
        if (loader == null) {
            LoaderManager.getInstance(this).initLoader(loaderId, null, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id > mDataRVAdapter.getSections().size()) {
            return null;
        }
        // Each section supplies its own loader, so the query lives in the section rather than
        // here.
        return mDataRVAdapter.getSections().get(id).getLoader();

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader == null) {
            return;
        }
        // The loader id picks the section, matching the index used in startLoader.
        mDataRVAdapter.getSections().get(loader.getId()).setCursor(data);
        if (mProgressBarSpinnerRL != null) {
            // The spinner hides on the first finished load, even if other sections are still
            // loading.
            mProgressBarSpinnerRL.setVisibility(View.GONE);
        }
        updateSectionView();
        // Runs after updateSectionView, so the adapter rebuilds with each section's new hide flag.
        mDataRVAdapter.resetCursor();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void launchResultFragment(BaseFragment newFragment, String tag) {
        // The fragment is only opened when the host is an AppCompatActivity; otherwise the call
        // does nothing.
        if (getActivity() instanceof AppCompatActivity) {
            launchFragment(newFragment, tag);
        }
    }

    /**
     * Clears the selected flag on every tag group of the active user off the main thread, by
     * writing 0 for each group returned by getAll.
     */
    public class UnselectAsycTask extends AsyncTask<Void, Void, Void> {

        private UnselectAsycTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            SdkContext userContext = MainApplication.getActiveUserContext();
            List<TagGroupModel> tagGroupModelList = mTagGroupAccess.getAll(userContext.getUserId());
            for (TagGroupModel tagGroupModel : tagGroupModelList) {
                mTagGroupAccess.updateTagGroupSelectedState(userContext.getUserId(),
                        tagGroupModel, 0);
            }
            return null;
        }
    }

}
