/*
 * Builds preview bitmaps for AttachmentSource keys without any cache. A source that loads and
 * validates gives its thumbnail, or a placeholder based on its content type when it has none.
 * Pending, invalid or failing sources give null, and render shows a warning icon for that.
 */
package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import co.eldenor.android.messenger.image.model.ThumbPlaceholder;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.messenger.R;

public class PreviewWorker extends AbstractImageWorker<AttachmentSource, Bitmap> {
    private static final String TAG = PreviewWorker.class.getCanonicalName();

    public PreviewWorker(Context context) {
        super(context, null, null);
    }

    @Override
    public Bitmap loadOriginal(AttachmentSource src) {
        // This check is outside the try, so a null source throws to the worker task, which catches
        // it and yields null.
        ArgUtils.notNull(src, "source");

        try {
            AttachmentSource.LoadState loadState = src.load();

            // Both conditions are needed: a source that is LOADED but not valid goes to the last
            // branch and logs its validation error.
            if (loadState == AttachmentSource.LoadState.LOADED && src.isValid()) {
                Bitmap bitmap = src.getThumbnail();

                if (bitmap != null) {
                    return bitmap;
                } else {
                    // Valid content without a thumbnail still gets an image instead of counting as
                    // a failure.
                    return new ThumbPlaceholder(getContext().getResources(), src.getContentType()).asBitmap();
                }
            } else if (loadState == AttachmentSource.LoadState.PENDING) {
                Log.w(TAG, "Failed to load preview: Content pending...");
            } else {
                Log.w(TAG, "Failed to load preview: " + src.getValidationError());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load preview", e);
        }

        return null;
    }

    /**
     * Called when the processing is complete and the final drawable should be set on the
     * ImageView.
     */
    @Override
    public void render(AttachmentSource src, ImageView imageView, View container, Bitmap bitmap, boolean fadeIn) {
        if (bitmap != null) {
            imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        } else {
            Log.d(TAG, "Preview load failed");
            // Every null bitmap, whether from a pending, invalid or failed source, gets the same
            // warning icon.
            imageView.setImageDrawable(CompatUtils.getDrawable(R.drawable.ic_warn));
        }
    }
}
