/*
 * Turns decoded attachment content into an ImageSource and renders it into an ImageView,
 * optionally cross-fading from a solid backing color and starting GIF playback. Subclasses supply
 * loadOriginal and can call decodeImage to turn raw bytes into an ImageSource. render chooses
 * between the loaded path and the failure path by whether the value is null. The scale types,
 * failure image and fade flag are plain fields that callers set before loading, and each render
 * reads their current values.
 */
package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import co.eldenor.android.messenger.cache.AbstractCache;
import co.eldenor.android.messenger.image.model.ImageSource;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.ImageUtils;
import co.eldenor.messenger.R;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public abstract class AttachmentImageWorker extends AbstractImageWorker<Long, ImageSource> {
    private static final String TAG = AttachmentImageWorker.class.getCanonicalName();
    /**
     * Passed to TransitionDrawable.startTransition, which takes milliseconds.
     */
    private static final int FADE_IN_TIME = 100;

    /**
     * Scale type for successfully loaded images; mFailureScaleType is used only for the failure
     * bitmap.
     */
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
    private ImageView.ScaleType mFailureScaleType = ImageView.ScaleType.CENTER_INSIDE;
    private Bitmap mFailureImage;
    /**
     * Fade happens only when this flag and the per-load fadeIn flag are both true.
     */
    private boolean mFadeInBitmap = true;

    public AttachmentImageWorker(Context context, AbstractCache<Long, ImageSource> cache, Bitmap defaultLoadingImage) {
        super(context, cache, defaultLoadingImage);
    }

    /**
     * Returns null for null or empty data, and when ImageUtils yields neither a GifDrawable nor a
     * BitmapDrawable; the GIF type is tested first.
     */
    public ImageSource decodeImage(String contentType, int boundsDp, byte[] imgData) throws InterruptedException {
        if (imgData == null || imgData.length == 0) {
            return null;
        }

        Drawable drawable = ImageUtils.loadDrawableFromByteArray(contentType, boundsDp, imgData);

        if (drawable instanceof GifDrawable) {
            return new ImageSource(contentType, (GifDrawable) drawable);
        } else if (drawable instanceof BitmapDrawable) {
            return new ImageSource(contentType, (BitmapDrawable) drawable);
        } else {
            Log.w(TAG, "Failed to decode image");
        }

        return null;
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public void setFailureScaleType(ImageView.ScaleType scaleType) {
        mFailureScaleType = scaleType;
    }

    public void setFailureImage(Bitmap image) {
        mFailureImage = image;
    }

    public Bitmap getFailureImage() {
        return mFailureImage;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Called when the processing is complete and the final drawable should be set on the
     * ImageView.
     */
    @Override
    public void render(Long modelId, ImageView imageView, View container, ImageSource imageSource, boolean fadeIn) {
        // A null value reaches here when loadOriginal returned null or threw, since the worker
        // task turns a caught exception into a null result.
        if (imageSource != null) {
            renderLoadedImage(modelId, imageView, imageSource, fadeIn);
        } else {
            renderFailureImage(imageView);
        }
    }

    private void renderLoadedImage(Long modelId, ImageView imageView, ImageSource imageSource, boolean fadeIn) {
        setImageDrawable(modelId, imageView, imageSource, fadeIn);
        // Background and scale type are set again on every render, so a view that last showed the
        // failure image with mFailureScaleType gets mScaleType back.
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setScaleType(mScaleType);
        // getDrawable returns what was just set. When fading, that is the TransitionDrawable, so
        // the image layer inside it is the one animated.
        Drawable shown = imageView.getDrawable();
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        animateIfAppropriate(imageSource.getContentType(), shown);
    }

    private void renderFailureImage(ImageView imageView) {
        Bitmap failureImage = getFailureImage();

        // Without a failure bitmap the view is left as it is, for example still showing the
        // loading drawable set by load().
        if (failureImage != null) {
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setScaleType(mFailureScaleType);
            imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), failureImage));
        }
    }

    private void setImageDrawable(Long modelId, ImageView imageView, ImageSource imageSource, boolean fadeIn) {
        // A cache hit in load() renders with fadeIn false, so it appears at once. A task load
        // passes true when the loading drawable was null or equal to the default one.
        if (mFadeInBitmap && fadeIn) {
            final ColorDrawable backing = new ColorDrawable(ContextCompat.getColor(EldeNorOrm.context(), R.color.at_thumb_bg_base));
            // Layer 0 is the backing color and layer 1 is the image; renderLoadedImage reads index
            // 1 to reach the image.
            final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {backing, imageSource.toDrawable()});
            doSetImageDrawable(modelId, imageView, transitionDrawable);
            transitionDrawable.startTransition(FADE_IN_TIME);
        } else {
            doSetImageDrawable(modelId, imageView, imageSource.toDrawable());
        }
    }

    private void doSetImageDrawable(Long modelId, ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    private void animateIfAppropriate(String contentType, Drawable drawable) {
        // Both checks must pass: a GIF content type decoded into a non-GIF drawable is shown
        // still, and it loops until stopped.
        if ("image/gif".equals(contentType) && GifDrawable.class.isInstance(drawable)) {
            GifDrawable gif = (GifDrawable)drawable;
            gif.setLoopCount(GifDrawable.LOOP_FOREVER);
            gif.start();
        }
    }

    /**
     * Hands back the drawable load() passed in, which is the default loading drawable built in the
     * constructor, or null.
     */
    @Override
    public Drawable getLoadingDrawable(ImageView imageView, Drawable cachedImage, Long modelId) {
        return cachedImage;
    }
}
