/*
 * Base for attachment sources that makes load() run at most once. load() runs onPreLoad, then the
 * subclass's doLoad, then onPostLoad, and fixes the state as LOADED or FAILED from doLoad's
 * result. Later calls return the stored state without loading again.
 */
package co.eldenor.android.sdk.attachment;

import android.graphics.Bitmap;

abstract class BaseAttachmentSource implements AttachmentSource {
    private LoadState mLoadState = LoadState.PENDING;

    public BaseAttachmentSource() { }

    public synchronized void requireAttachmentLoaded() {
        if (mLoadState != LoadState.LOADED) {
            throw new IllegalStateException("Attachment is not loaded");
        }
    }

    public void onPreLoad() { }

    public void onPostLoad() { }

    public abstract boolean doLoad();

    /**
     * PENDING may move to any state, and re-setting the current state is allowed. Any other change
     * throws.
     */
    private void setState(LoadState newState) {
        if (mLoadState != LoadState.PENDING &&
            mLoadState != newState) {
            throw new IllegalArgumentException("State cannot change once set to LOADED or FAILED");
        }

        mLoadState = newState;
    }

    @Override
    public synchronized LoadState load() {
        LoadState startingState = getState();

        // Skip loading if already attempted.
        if (startingState != LoadState.PENDING) {
            return startingState;
        }

        onPreLoad();

        LoadState loadState = doLoad() ?
                              LoadState.LOADED :
                              LoadState.FAILED;
        setState(loadState);

        onPostLoad();

        return loadState;
    }

    @Override
    public LoadState getState() {
        return mLoadState;
    }

    @Override
    public Bitmap getThumbnail() {
        // Default thumbnails are null, but only after confirming the load succeeded.
        requireAttachmentLoaded();
        return null;
    }

    @Override
    public byte[] getThumbnailBytes() {
        requireAttachmentLoaded();
        return null;
    }
}
