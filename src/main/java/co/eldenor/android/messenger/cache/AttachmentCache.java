/*
 * Memory cache of image sources keyed by Long, sized in whole kilobytes, which flags each
 * RecyclingBitmapDrawable as cached while it is stored and clears the flag when the entry leaves.
 */
package co.eldenor.android.messenger.cache;

import co.eldenor.android.messenger.image.model.ImageSource;
import co.eldenor.android.messenger.image.ui.RecyclingBitmapDrawable;

public class AttachmentCache extends AbstractCache<Long, ImageSource> {

    /**
     * Initialize with a maximum size
     *
     * @param maxSize maximum size for the cache
     */
    public AttachmentCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOfEntry(Long key, ImageSource value) {
        // Integer division rounds down, and zero is raised to one so tiny images still count: 500
        // bytes gives 1, and 3000 bytes gives 2.
        int retVal = value.getSize() / 1024;
        if (retVal == 0) {
            retVal = 1;
        }
        return retVal;
    }

    @Override
    public void onEntryRemoved(boolean evicted, Long key, ImageSource oldValue, ImageSource newValue) {
        if (RecyclingBitmapDrawable.class.isInstance(oldValue.getBitmapDrawable())) {
            ((RecyclingBitmapDrawable) oldValue.getBitmapDrawable()).setIsCached(false);
        }
    }

    @Override
    public void put(Long key, ImageSource item) {
        // The flag is set before insertion; a null item skips both the flag and the base put.
        if (item != null && RecyclingBitmapDrawable.class.isInstance(item.getBitmapDrawable())) {
            ((RecyclingBitmapDrawable) item.getBitmapDrawable()).setIsCached(true);
        }
        super.put(key, item);
    }
}
