/*
 * Shows the members of one collection in a ListView backed by a CursorAdapter that also carries an
 * admin flag, and leaves queries, layout, menus and click actions to abstract hooks in subclasses.
 * onCreate reads the SDK user id and the collection id from the fragment arguments. onCreateView
 * binds the views and attaches the adapter; only when an SdkContext was found does it wire
 * listeners, ask the subclass for admin status and call refreshContent, passing this fragment as
 * the loader callbacks. The loader callbacks swap each result cursor into the adapter and restore
 * the scroll position that onPause saves. A contact handed in through setContactToAdd is acted on
 * at the next onResume.
 */
package co.eldenor.android.messenger.common.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.adapter.AdminModeAdapter;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;

public abstract class MemberListFragment<T extends CursorAdapter & AdminModeAdapter> extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = MemberListFragment.class.getName();
    /**
     * Argument key for the collection id that onCreate reads.
     */
    protected static final String EXTRA_COLLECTION_ID = "collection_id";
    /**
     * Context menu item ids 1 to 4, protected so subclasses can use them when they build and
     * handle the member context menu.
     */
    protected static final int MENU_ITEM_ADD = 1;
    protected static final int MENU_ITEM_REMOVE = 2;
    protected static final int MENU_ITEM_PROMOTE = 3;
    protected static final int MENU_ITEM_DEMOTE = 4;

    @BindView(R.id.list_view)
    ListView mListView;

    @BindView(R.id.add_button)
    FloatingActionButton mAddMemberFab;

    /**
     * Stays -1 only when the fragment has no arguments at all; if the arguments lack
     * collection_id, Bundle.getLong yields 0 instead.
     */
    private long mCollectionId = -1;
    private SdkContext mSdkContext;
    /**
     * Pending contact, consumed and cleared by the next onResume that has an SdkContext.
     */
    private ContactItem mContactToAdd;
    /**
     * Created once per fragment instance by setupAdapter and reused when the view is recreated.
     */
    private T mAdapter;

    public void setContactToAdd(ContactItem contactToAdd) {
        mContactToAdd = contactToAdd;
    }

    public long getCollectionId() {
        return mCollectionId;
    }

    public SdkContext getSdkContext() {
        return mSdkContext;
    }

    /**
     * A null flag, or a call made before the adapter exists, changes nothing, not even the add
     * button. The button is visible only in admin mode. The adapter is invalidated only when its
     * flag really changes, so rows are rebound with or without admin controls only when needed.
     */
    public void setAdminMode(Boolean adminMode) {
        if (adminMode != null && mAdapter != null) {
            if (mAddMemberFab != null) {
                mAddMemberFab.setVisibility(adminMode ? View.VISIBLE : View.GONE);
            }

            if (mAdapter.getAdminMode() != adminMode) {
                mAdapter.setAdminMode(adminMode);
                mAdapter.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // The SDK context is looked up by the sdk_user_id argument. Without arguments it stays
            // null, and onCreateView then skips listeners, admin status and loading.
            mSdkContext = SdkContext.getInstance(getArguments().getString("sdk_user_id"));
            mCollectionId = args.getLong(EXTRA_COLLECTION_ID);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(getFragmentLayoutResource(), container, false);
        ButterKnife.bind(this, rootView);

        registerOnEventBus();
        // setupAdapter runs before refreshContent so that onLoadFinished finds mAdapter set; if
        // the adapter were null, a delivered cursor would be dropped.
        setupAdapter();

        if (mSdkContext != null) {
            setupListeners();
            updateAdminStatus();
            refreshContent(this, false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both an SdkContext and a pending contact are needed. The field is cleared right after
        // handling so a later resume does not add the same contact again. refreshContent is then
        // called with true, unlike the false used in onCreateView.
        if ((mSdkContext != null) && (mContactToAdd != null)) {
            handleMemberAddSelection(mContactToAdd);
            mContactToAdd = null;
            refreshContent(this, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the position that onLoadFinished restores after the next non-empty load.
        saveScrollPosition(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only admins get a context menu for members
        if ((mListView != null) && (mAdapter != null) && (v.getId() == mListView.getId())) {
            if (mAdapter.getAdminMode()) {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // CursorAdapter.getItem moves the adapter's cursor to the pressed row and returns
                // it, or returns null when no cursor is set, so populateContextMenu reads that
                // row.
                final Cursor cursor = (Cursor) mAdapter.getItem(info.position);

                if (cursor == null) {
                    Log.w(TAG, "Failed to create context menu - unable to fetch cursor");
                } else {
                    populateContextMenu(menu, cursor);
                }
            }
        } else {
            // Also reached when the menu belongs to a view other than the list.
            Log.w(TAG, "Failed to create context menu - adapter not ready");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (mAdapter == null) {
            Log.w(TAG, "Failed to process context item click - adapter not ready");
            return super.onContextItemSelected(item);
        }

        final Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);

        if (cursor == null) {
            Log.w(TAG, "Failed to process context item click - unable to fetch cursor");
            return super.onContextItemSelected(item);
        }

        // When the subclass returns false, the base Fragment handling runs instead.
        return handleContextItemSelected(item, cursor) || super.onContextItemSelected(item);
    }

    /**
     * Attaches the same adapter to the newly bound ListView each time a view is created.
     */
    private void setupAdapter() {
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }

        mListView.setAdapter(mAdapter);
    }

    /**
     * Called only when an SdkContext exists. A row click passes the adapter's cursor, positioned
     * on the clicked row, to handleMemberProfileClick. Registering the list for context menus is
     * what sends long presses to onCreateContextMenu.
     */
    private void setupListeners() {
        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mAdapter != null) {
                        final Cursor cursor = (Cursor) mAdapter.getItem(position);

                        if (cursor != null) {
                            handleMemberProfileClick(cursor);
                        }
                    }
                }
            });

            registerForContextMenu(mListView);
        }

        if (mAddMemberFab != null) {
            mAddMemberFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMemberAddClick();
                }
            });
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored, so every loader this fragment creates is the
        // subclass's member query.
        return getMemberCursorLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; that cursor stays with the loader that
        // produced it.
        if (mAdapter != null) {
            // Update cursor
            mAdapter.swapCursor(cursor);

            // Attempt to restore scroll position
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // attempt to restore our scroll position after adapter is refreshed
                restoreScrollPosition(mListView);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaching the cursor here keeps the adapter from reading a cursor the loader is about to
        // close.
        if (mAdapter != null) {
            // Release cursor
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Called once per fragment instance, from the first onCreateView.
     */
    public abstract T createAdapter();

    public abstract CursorLoader getMemberCursorLoader();

    public abstract void updateAdminStatus();

    public abstract int getFragmentLayoutResource();

    public abstract void populateContextMenu(ContextMenu menu, Cursor cursor);

    public abstract boolean handleContextItemSelected(MenuItem item, Cursor cursor);

    public abstract void handleMemberProfileClick(Cursor cursor);

    public abstract void handleMemberAddClick();

    public abstract void handleMemberAddSelection(ContactItem contactToAdd);
}
