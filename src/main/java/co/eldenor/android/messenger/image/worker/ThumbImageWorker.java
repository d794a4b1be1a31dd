/*
 * Turns an attachment model id into a drawable for the image cache. loadOriginal looks the
 * attachment up under the active user, takes its stored thumbnail or else a placeholder for its
 * content type, and wraps the bitmap with the content type in an ImageSource. A null return stands
 * for every missing piece: no user, no row, or no bitmap. render draws through the parent class
 * and can then reveal the caller's container view.
 */
package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.eldenor.android.messenger.image.model.ImageSource;
import co.eldenor.android.messenger.image.model.ThumbPlaceholder;
import co.eldenor.android.messenger.image.ui.RecyclingBitmapDrawable;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.util.ArgUtils;

/**
 * Loads attachment thumbnails by attachment model id into the shared attachment cache. An
 * attachment without a stored thumbnail gets the document icon of its content type.
 */
public class ThumbImageWorker extends AttachmentImageWorker {
    private static final String TAG = ThumbImageWorker.class.getCanonicalName();

    /**
     * When true, the container view passed to load() (such as a selection overlay hidden while
     * loading) is made visible once the thumbnail is shown.
     */
    private final boolean mShowContainerOnRender;

    public ThumbImageWorker(Context context) {
        // Defaults to leaving the container's visibility as the caller set it.
        this(context, false);
    }

    public ThumbImageWorker(Context context, boolean showContainerOnRender) {
        // The cache comes from MainApplication, not from the caller, for every instance of this
        // worker.
        super(context, MainApplication.getAttachmentCache(), null);
        mShowContainerOnRender = showContainerOnRender;
    }

    @Override
    public ImageSource loadOriginal(Long modelId) {
        ArgUtils.notNull(modelId, "modelId");

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // With no active user, the load yields null and render takes the failure path.
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return null;
        }

        // The lookup is scoped by the active user's id as well as the model id.
        MessageAttachmentModel attachment = EldeNorOrm.messageAttachmentModelAccess()
                .get(sdkContext.getUserId(), modelId);
        if (attachment == null) {
            Log.w(TAG, "No attachment found for thumbnail, id " + modelId);
            return null;
        }

        // A stored thumbnail always wins over the placeholder icon.
        Bitmap bitmap = attachment.getThumbnail();
        if (bitmap == null) {
            // Null for images and blank content types, which have no placeholder icon.
            bitmap = ThumbPlaceholder.asBitmap(getContext().getResources(), attachment.getContentType());
        }
        // Still null means there is neither a thumbnail nor an icon, so the caller gets the same
        // null as for a missing row.
        if (bitmap == null) {
            return null;
        }

        // The content type travels with the drawable, and the bitmap is wrapped in the
        // RecyclingBitmapDrawable type this worker hands to the cache.
        return new ImageSource(attachment.getContentType(),
                new RecyclingBitmapDrawable(getContext().getResources(), bitmap));
    }

    @Override
    public void render(Long modelId, ImageView imageView, View container, ImageSource imageSource, boolean fadeIn) {
        // The container is shown only after the parent's render has run, so it does not appear
        // before its image is set.
        super.render(modelId, imageView, container, imageSource, fadeIn);
        // A null container is allowed and leaves nothing to show.
        if (mShowContainerOnRender && container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
