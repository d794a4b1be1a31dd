/*
 * Shows one attachment image as a page inside FullImageActivity. newInstance turns the attachment
 * model into a local long id stored in the arguments, and onCreate reads it back into mModelId.
 * onCreateView registers on the event bus and finds the image and progress views, after which
 * onActivityCreated asks the activity's shared worker to load the image and attaches
 * PhotoViewAttacher for zooming once rendering finishes. A matching ImageLoadFailedEvent shows a
 * toast and closes the activity, and onDestroy cancels pending work, clears the drawable and
 * cleans up the attacher.
 */
package co.eldenor.android.messenger.image.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.event.ImageLoadFailedEvent;
import co.eldenor.android.messenger.image.worker.AbstractImageWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullImageFragment extends BaseFragment {

    private static final String TAG = FullImageFragment.class.getName();

    /**
     * Arguments key under which newInstance stores the local attachment id.
     */
    private static final String EXTRA_MODEL_ID = "extra_image_data";

    private PhotoViewAttacher mAttacher;

    private ImageView mImageView;

    private ProgressBar mProgressBar;

    /**
     * -1 means no id; it stays -1 when there is no user context in onCreate or no arguments, and
     * loadImage then does nothing.
     */
    private long mModelId = -1L;

    /**
     * Every registered page receives every failure event, so only the one whose id matches reacts.
     * The boxed Long is compared with equals against the autoboxed mModelId: event id 42 and
     * mModelId 42 match, while a null id is skipped. Finishing the activity closes all pages, not
     * just this one.
     */
    @Subscribe
    public void onImageLoadFailed(ImageLoadFailedEvent event) {
        if (event != null && event.getAttachmentId() != null && event.getAttachmentId().equals(mModelId)) {
            Log.d(TAG, "Received imageLoadFailed event with message: " + event.getMessage());
            ToastUtils.showLongToast(EldeNorOrm.context(), event.getMessage());
            getActivity().finish();
        }
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public FullImageFragment() { }

    /**
     * Creates a fragment showing the given attachment.
     *
     * @return the new fragment, or null if the model is null, there is no active
     * user context or the model's local id can't be found.
     */
    public static FullImageFragment newInstance(MessageAttachmentModel messageAttachmentModel) {
        if (messageAttachmentModel == null) {
            Log.w(TAG, "Attachment model argument was null");
            return null;
        }
        final SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return null;
        }
        // The local id is looked up per user, using the active user's id together with the model.
        final Long modelId = EldeNorOrm.messageAttachmentModelAccess().localId(sdkContext.getUserId(), messageAttachmentModel);
        if (modelId == null) {
            Log.w(TAG, "Long attachment model id not found");
            return null;
        }
        FullImageFragment detailFragment = new FullImageFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_MODEL_ID, modelId);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Image Preview");
            actionBar.setSubtitle(null);
        }
        // Returning here skips reading the arguments, so mModelId keeps its -1 marker.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }
        if (getArguments() != null) {
            mModelId = getArguments().getLong(EXTRA_MODEL_ID, -1L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here lets onImageLoadFailed receive events while the page's views exist.
        registerOnEventBus();
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = v.findViewById(R.id.image);
        mProgressBar = v.findViewById(R.id.progress);
        return v;
    }

    /**
     * Loads only when the host is a FullImageActivity whose worker exists; any other host, or a
     * null worker, leaves the image empty with no error logged.
     */
    private void loadImage() {
        if (mModelId == -1L) {
            Log.w(TAG, "Unable to load image because model id is not set");
            return;
        }
        if (FullImageActivity.class.isInstance(getActivity())) {
            final FullImageActivity fullImageActivity = (FullImageActivity) getActivity();
            final AbstractImageWorker fullImageWorker = fullImageActivity.getFullImageWorker();
            if (fullImageWorker != null) {
                fullImageWorker.load(mModelId, mImageView, mProgressBar, null, new AbstractImageWorker.RenderCallback() {
                    // The attacher is created only after the worker reports the image rendered, so
                    // the zoom handling applies to the image that was actually drawn.
                    @Override
                    public void onPostRender() {
                        if (mImageView != null) {
                            // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
                            mAttacher = new PhotoViewAttacher(mImageView);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mImageView is already set when loading starts and the click
        // listener is attached.
        super.onActivityCreated(savedInstanceState);
        loadImage();
        // When the host implements OnClickListener, as FullImageActivity does, tapping the image
        // calls its onClick.
        if (View.OnClickListener.class.isInstance(getActivity())) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending work is cancelled before the drawable is cleared, so a late result does not set
        // an image on a destroyed page.
        if (mImageView != null) {
            // Cancel any pending image work
            AbstractImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
    }
}
