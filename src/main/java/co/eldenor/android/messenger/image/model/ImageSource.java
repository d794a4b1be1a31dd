/*
 * Holds one decoded image, either a static bitmap or an animated GIF drawable, along with its
 * content type and a cacheable flag. Each constructor sets exactly one of the two drawables, and
 * the size, resource class and display methods answer from whichever one was set.
 */
package co.eldenor.android.messenger.image.model;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class ImageSource {
    
    private static final String TAG = ImageSource.class.getName();

    private final String mContentType;
    
    private BitmapDrawable mBitmapDrawable;
    
    private GifDrawable mGifDrawable;
    
    /**
     * Starts as true, so an image counts as cacheable until setCacheable(false) is called.
     */
    private boolean mCacheable = true;

    /**
     * The bitmap form rejects null, so getSize and getResourceClass can dereference
     * mBitmapDrawable whenever no GIF was given.
     */
    public ImageSource(String contentType, BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable == null) {
            throw new IllegalArgumentException("bitmapDrawable argument may not be null");
        }
        mContentType = contentType;
        mBitmapDrawable = bitmapDrawable;
    }
    
    public ImageSource(String contentType, GifDrawable gifDrawable) {
        mContentType = contentType;
        mGifDrawable = gifDrawable;
    }
    
    public String getContentType() {
        return mContentType;
    }

    public GifDrawable getGifDrawable() {
        return mGifDrawable;
    }

    public BitmapDrawable getBitmapDrawable() {
        return mBitmapDrawable;
    }
    
    /**
     * Returns true if the image is cacheable
     */
    public boolean isCacheable() {
        return mCacheable;
    }
    
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    /**
     * Checks the GIF first, so a GIF-backed source reports the GIF drawable's runtime class.
     */
    public Class<?> getResourceClass() {
        if (mGifDrawable != null) {
            return mGifDrawable.getClass();
        } else {
            return mBitmapDrawable.getClass();
        }
    }
    
    /**
     * Gives a byte count: the GIF drawable reports its own size, while a bitmap reports its
     * allocation byte count, which can be larger than its pixel data when the bitmap was allocated
     * for a bigger image.
     */
    public int getSize() {
        if (mGifDrawable != null) {
            return mGifDrawable.getSize();
        } else {
            return mBitmapDrawable.getBitmap().getAllocationByteCount();
        }
    }
    
    /**
     * Checks the bitmap first, unlike the other methods, which has the same effect because a
     * constructor fills only one field.
     */
    public Drawable toDrawable() {
        if (mBitmapDrawable != null) {
            return mBitmapDrawable;
        } else {
            return mGifDrawable;
        }
    }
    
}
