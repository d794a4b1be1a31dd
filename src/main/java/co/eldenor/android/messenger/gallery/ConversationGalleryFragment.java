/*
 * Shows the attachments of one conversation in a grid, in the picking or select-and-attach mode
 * inherited from BaseGalleryFragment. newInstance packs the user id, conversation id, subject and
 * optional collector into arguments, and onCreate unpacks them before the base class decides the
 * mode. onCreateView binds the grid and starts a background task. The task queries the
 * conversation's attachment rows once, caches and sorts them, then installs a
 * ConversationGalleryAdapter and restores the saved scroll position.
 */
package co.eldenor.android.messenger.gallery;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ConversationGalleryFragment acts as a container to display conversation
 * attachments.
 *
 */
public class ConversationGalleryFragment extends BaseGalleryFragment {

    private static final String TAG = ConversationGalleryFragment.class.getName();

    private static final String EXTRA_SUBJECT = "extra_subject";
    private static final String EXTRA_CONVERSATION_ID = "extra_conversation_id";

    private String mSdkUserId;
    private String mSubject;
    private long mConversationId;

    private List<GalleryItem> mItemList;
    private LoadGalleryAdapterTask mLoadTask;

    @BindView(R.id.gallery_grid) GridView mGalleryGrid;

    public static ConversationGalleryFragment newInstance(String sdkUserId, long conversationId, String conversationSubject) {
        return newInstance(sdkUserId, conversationId, conversationSubject, null);
    }

    public static ConversationGalleryFragment newInstance(String sdkUserId,
                                                          long conversationId,
                                                          String conversationSubject,
                                                          AttachmentCollector attachmentCollector) {
        Bundle arguments = new Bundle();
        arguments.putString("sdk_user_id", sdkUserId);
        arguments.putLong(EXTRA_CONVERSATION_ID, conversationId);
        arguments.putString(EXTRA_SUBJECT, conversationSubject);

        // Leaving out a null collector makes the base class run in plain picking mode.
        if (attachmentCollector != null) {
            arguments.putParcelable(EXTRA_ATTACHMENT_COLLECTOR, attachmentCollector);
        }

        ConversationGalleryFragment instance = new ConversationGalleryFragment();
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onCreate(Bundle state) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSdkUserId = arguments.getString("sdk_user_id");
            mConversationId = arguments.getLong(EXTRA_CONVERSATION_ID);
            mSubject = arguments.getString(EXTRA_SUBJECT);
        }

        // This runs before super.onCreate, which captures the current title as the original, so
        // the subject stays as the subtitle while the count title is shown and after it is
        // removed.
        setSubtitle(mSubject);
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_gallery_conversation, container, false);
        ButterKnife.bind(this, view);
        setupAdapter();
        return view;
    }

    @Override
    public void onResumeFragment() {
        if (!isSelectionModeEnabled()) { setSubtitle(mSubject); }
    }

    @Override
    public void onPause() {
        // The scroll position saved here is restored once onPostExecute installs a new adapter.
        saveScrollPosition(mGalleryGrid);
        super.onPause();
    }

    private void setupAdapter() {
        // Only one load runs at a time. mLoadTask is cleared in onPostExecute, so a later view
        // creation starts a new task, and that task reuses the cached list.
        if (mLoadTask == null) {
            mLoadTask = new LoadGalleryAdapterTask();
            mLoadTask.execute();
        }
    }

    public class LoadGalleryAdapterTask extends StandardAsyncTask<Void, Void, List<GalleryItem>> {

        private LoadGalleryAdapterTask() {}

        @Override
        public void onPreExecute() {
            showProgressDelayed("Preparing content...");
        }

        @Override
        public List<GalleryItem> doInBackground(Void... none) {
            try {
                SdkContext context = MainApplication.getActiveUserContext();
                if (context == null) {
                    Log.w(TAG, "Active user context is null");
                    // Returning null makes onPostExecute skip the adapter, which leaves the grid
                    // empty; a failed query below also ends in null.
                    return null;
                }

                // Keep the item list stable and only query it once.
                if (mItemList == null) { mItemList = getItemList(context.getUserId()); }

                return mItemList;

            } catch (Exception exception) {
                Log.e(TAG, "Failed to load gallery adapter content", exception);
            }

            return null;
        }

        private List<GalleryItem> getItemList(String sdkUserId) {
            List<GalleryItem> items = new ArrayList<>();

            // Only this conversation's rows with encrypted = -1 and content_available = 1 are
            // read, and only the four listed columns are fetched.
            List<ConversationAttachmentView> attachments = EldeNorOrm.conversationAttachmentViewAccess().getAll(
                    sdkUserId,
                    new String[]{
                            "_id",
                            "created_at",
                            "conversation_id",
                            "content_type"
                    },
                    ("conversation_id = " + mConversationId) +
                            " AND encrypted = -1 AND content_available = 1",
                    null,
                    null,
                    Boolean.TRUE
            );

            for (ConversationAttachmentView attachment : attachments) {
                items.add(
                        new GalleryItem(
                                attachment.getLocalId(),
                                attachment.getCreatedAt(),
                                attachment.getContentType()
                        )
                );
            }

            // The final order comes from GalleryItem's own comparison, not from the query.
            Collections.sort(items);

            return items;
        }

        @Override
        public void onPostExecute(List<GalleryItem> items) {

            hideProgress();
            mLoadTask = null;

            Context context = getContext();
            // The fragment may have been detached, or its view destroyed, while loading; the
            // result is then dropped, but the cached list is kept for the next load.
            if ((items != null) && (context != null) && (mGalleryGrid != null)) {

                mGalleryGrid.setAdapter(
                        new ConversationGalleryAdapter(
                                context, items,
                                getGalleryItemListener(),
                                isSelectionModeEnabled()
                        )
                );

                restoreScrollPosition(mGalleryGrid);
            }
        }
    }

    @Override
    public boolean hasCustomTitle() { return true; }
}
