package co.eldenor.android.messenger.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The full gallery shows a list of rows where each row represents a conversation and each
 * item in the row is an individual thumbnail representing a single attachment in the
 * conversation. The row only shows enough thumbs to occupy a full row and shows a
 * <code>more</code> button that the user can click to see the full set of attachments in
 * the conversation.
 */
public class FullGalleryFragment extends BaseGalleryFragment {

    private static final String TAG = FullGalleryFragment.class.getName();

    private LoadGalleryAdapterTask mLoadTask;
    private FullGalleryAdapter mAdapter;
    private LinkedHashMap<Long, List<GalleryItem>> mItemMap;

    @BindView(R.id.gallery_sections)
    ListView mGallerySections;

    /**
     * The limit is stored only when positive. Zero or a negative value leaves the key out of the
     * arguments.
     */
    public static FullGalleryFragment newInstance(int mediaCountLimit) {
        Bundle args = new Bundle();
        if (mediaCountLimit > 0) {
            args.putInt("extra_attachment_limit", mediaCountLimit);
        }
        FullGalleryFragment fragment = new FullGalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can alter the display width, so rows must be re-measured on the
        // next bind.
        if (mAdapter != null) {
            mAdapter.resetViews();
        }
    }

    @Override
    public void onResumeFragment() {
        // Also forces re-measuring when the fragment comes back, in case the width changed while
        // it was away.
        if (mAdapter != null) {
            mAdapter.resetViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the primary view and bind the key field
        View fragmentView = inflater.inflate(R.layout.fragment_gallery_full, container, false);
        // Binding must happen before setupAdapter, since onPostExecute attaches the adapter to
        // mGallerySections.
        ButterKnife.bind(this, fragmentView);
        // setup the list view adapter for binding sections
        setupAdapter();
        // return the primary view to be shown
        return fragmentView;
    }

    @Override
    public void onPause() {
        // Saved here and restored in onPostExecute once a cursor is attached.
        saveScrollPosition(mGallerySections);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // changeCursor closes the previous cursor, so this releases the cursor the adapter
            // holds.
            mAdapter.changeCursor(null);
        }
    }

    private void setupAdapter() {
        // start the async load operation if it is not already running
        if (mLoadTask == null) {
            // mLoadTask stays set until onPostExecute, so recreating the view during a load does
            // not start a second query.
            mLoadTask = new LoadGalleryAdapterTask();
            mLoadTask.execute();
        }
    }

    /**
     * An async task for loading the gallery items and the cursor of conversations
     * that back the gallery adapter.
     */
    public class LoadGalleryAdapterTask extends StandardAsyncTask<Void, Void, Cursor> {

        private LoadGalleryAdapterTask() {
        }

        @Override
        public void onPreExecute() {
            showProgressDelayed("Preparing content...");
        }

        @Override
        public Cursor doInBackground(Void... params) {
            try {
                // get the sdk context or stop if there is no active user context
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext == null) {
                    Log.w(TAG, "Active user context is null");
                    return null;
                }
                // build and return the cursor for all conversations with media visibility
                if (mItemMap == null) {
                    // Built only on the first load. Later loads reuse this map and re-query only
                    // the conversation cursor. It is written on the background thread and read in
                    // onPostExecute.
                    mItemMap = getItemMap(sdkContext.getUserId());
                }
                // Starred conversations come first, then the most recent content.
                return EldeNorOrm.mediaLibraryConversationViewAccess().getCursor(
                        sdkContext.getUserId(), null, null, null,
                        "starred DESC, last_content_at DESC");
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to load gallery adapter content", e);
            }
            // Null means there is nothing to show. onPostExecute returns without attaching
            // anything.
            return null;
        }

        @Override
        public void onPostExecute(Cursor cursor) {
            // clear the task and hide the progress view
            mLoadTask = null;
            hideProgress();

            // verify that the gallery adapter is valid before trying to create or attach
            Context context = getContext();
            // A cursor that cannot be handed to an adapter is closed here, because nothing else
            // will own it. A detached fragment has no context.
            if (context == null || mItemMap == null || cursor == null) {
                CursorUtils.safeClose(cursor);
                return;
            }
            if (mGallerySections == null) {
                return;
            }
            // create the adapter if it does not exist
            if (mAdapter == null) {
                // Created once. Later loads reuse the adapter with its captured map and listener
                // and replace only the cursor.
                mAdapter = new FullGalleryAdapter(context, mItemMap, getGalleryItemListener(),
                        isSelectionModeEnabled());
            }
            // attach the adapter to the list view to start binding views
            mGallerySections.setAdapter(mAdapter);
            // changeCursor closes any previous cursor and takes this one. onDestroy releases it.
            mAdapter.changeCursor(cursor);

            // Restored after the cursor is in place so the list has rows to scroll to.
            restoreScrollPosition(mGallerySections);
        }

        private LinkedHashMap<Long, List<GalleryItem>> getItemMap(String userId) {
            // group the available attachments by conversation
            LinkedHashMap<Long, List<GalleryItem>> itemMap = new LinkedHashMap<>();
            String[] projection = {
                    "_id",
                    "created_at",
                    "conversation_id",
                    "content_type"
            };
            String selection = "encrypted = -1 AND content_available = 1";
            // Rows with no conversation id are dropped, since the map is keyed by it.
            for (ConversationAttachmentView view : EldeNorOrm.conversationAttachmentViewAccess()
                    .getAll(userId, projection, selection, null, null, false)) {
                // make sure the view object and the local conversation id are valid
                if (view != null && view.getConversationId() != null) {
                    // add the item to the existing item list or create a new one as necessary
                    Long conversationId = view.getConversationId();
                    List<GalleryItem> conversationItems = itemMap.get(conversationId);
                    if (conversationItems == null) {
                        conversationItems = new ArrayList<>();
                        itemMap.put(conversationId, conversationItems);
                    }
                    // add the item to the existing as-is with no thumbnail generated since
                    // the worker will lazily load the thumbnail as necessary
                    GalleryItem item = new GalleryItem(
                            view.getLocalId(), view.getCreatedAt(), view.getContentType());
                    // Items keep query order here. The adapter sorts each list when binding.
                    conversationItems.add(item);
                }
            }
            return itemMap;
        }
    }
}
