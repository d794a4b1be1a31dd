/*
 * Shows a user's devices from a loader-backed cursor, one two-line row each. onCreateView wires a
 * SimpleCursorAdapter and a click handler, and onCreateLoader builds the filtered, sorted query.
 * onLoadFinished and onLoaderReset swap the cursor in and out and toggle the empty view. A click
 * copies the row's columns into a new DeviceProfileFragment before launching it.
 */
package co.eldenor.android.messenger.device;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

/**
 * Lists the clients (devices) of a user, the active user unless a local "user_id" argument is
 * given. Tapping one opens its DeviceProfileFragment, where it can be renamed.
 */
public class DeviceListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = DeviceListFragment.class.getName();

    private ListView mListView;
    private TextView mEmptyView;
    /**
     * Kept across view recreation; only the list and empty views are looked up again.
     */
    private SimpleCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        mListView = view.findViewById(R.id.list_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        if (mAdapter == null) {
            // "name" and "device_model" fill the first and second lines of the built-in two-line
            // row. The cursor starts null and arrives from the loader, and CursorAdapter expects
            // it to have an _id column.
            mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[]{"name", "device_model"},
                    new int[]{android.R.id.text1, android.R.id.text2}, 0);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter returns its cursor moved to the tapped position, so the reads that
                // follow take that row.
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                if (cursor != null) {
                    navigateToDeviceProfile(cursor);
                }
            }
        });

        refreshContent(this, false);
        return view;
    }

    /**
     * All columns are read before launching, so a missing column leaves the user on the list with
     * only a log entry.
     */
    private void navigateToDeviceProfile(Cursor cursor) {
        try {
            DeviceProfileFragment fragment = new DeviceProfileFragment();
            fragment.setClientId(AccessHelper.getClientId(cursor));
            fragment.setDeviceName(AccessHelper.getDeviceName(cursor));
            fragment.setDeviceModel(AccessHelper.getDeviceModel(cursor));
            fragment.setPlatformName(AccessHelper.getDevicePlatformName(cursor));
            fragment.setPlatformVersion(AccessHelper.getDevicePlatformVersion(cursor));
            fragment.setAppVersion(AccessHelper.getDeviceAppVersion(cursor));
            fragment.setLastUpdated(AccessHelper.getDeviceUpdatedAt(cursor));
            launchFragment(fragment, "Device Profile");
        } catch (FieldNotFoundException e) {
            Log.e(TAG, "Failed to read device row", e);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // With no active user no loader is made.
        if (sdkContext == null) {
            Log.w(TAG, "onCreateLoader called with null sdkContext");
            return null;
        }
        // Example: no arguments, or arguments without "user_id", list the user's own devices,
        // while a "user_id" argument lists that user's. Names sort without regard to case, so
        // "alpha" comes before "Beta".
        long ownerId = getArguments() != null
                ? getArguments().getLong("user_id", sdkContext.getSelfUserId())
                : sdkContext.getSelfUserId();
        // Removed devices are stored with device_removed = 1.
        return EldeNorOrm.clientDetailViewAccess().getCursorLoader(getActivity(), sdkContext.getUserId(),
                null, "owner_id = ? AND (device_removed IS NULL OR device_removed != 1)",
                new String[]{String.valueOf(ownerId)}, "name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor, which the loader owns.
        mAdapter.swapCursor(data);
        // A null cursor counts as empty, so the empty view shows.
        boolean empty = data == null || data.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor so the list stops reading from it once the loader releases it.
        mAdapter.swapCursor(null);
    }
}
