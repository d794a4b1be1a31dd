/*
 * Counts how many caches hold a bitmap drawable and recycles its bitmap once that count is zero,
 * it has been cached at least once, and no view holds it as its callback.
 */
package co.eldenor.android.messenger.image.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

/**
 * A BitmapDrawable that frees its bitmap once no cache holds it and no view shows it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private static final String TAG = RecyclingBitmapDrawable.class.getName();

    private int mCacheRefCount = 0;
    /**
     * Keeps a drawable that was never cached from being recycled by a check.
     */
    private boolean mHasBeenCached;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Records that a cache started (true) or stopped (false) holding this drawable.
     */
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                // Example: two caches take it and one releases it, leaving the count at 1, so the
                // bitmap stays; the second release brings it to 0.
                mCacheRefCount++;
                mHasBeenCached = true;
            } else {
                mCacheRefCount--;
            }
        }
        // Runs outside the block, but checkState takes the same lock itself.
        checkState();
    }

    private synchronized void checkState() {
        // A view showing the drawable is its callback; recycling then would break its drawing.
        if (mCacheRefCount <= 0 && mHasBeenCached && getCallback() == null && hasValidBitmap()) {
            Log.d(TAG, "No longer cached or shown, recycling bitmap");
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        // Already recycled bitmaps are skipped so recycle is not called twice.
        return bitmap != null && !bitmap.isRecycled();
    }
}
