/*
 * Bitmap avatar cache that also remembers keys reported as having no avatar. A null put marks a
 * key missing instead of caching it, and a later non-null put clears that mark.
 */
package co.eldenor.android.messenger.cache;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

/**
 * Cache the avatars to be used
 */
public class AvatarCache extends AbstractCache<Long, Bitmap> {

    /**
     * Changed only under its own lock in put, remove and removeAll, so the set and the cache are
     * updated together.
     */
    private final Set<Long> mMissingAvatars = new HashSet<>();

    /**
     * @param maxSize The max size of the cache in KB
     */
    public AvatarCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOfEntry(Long key, Bitmap value) {
        // For example, a 64x64 ARGB_8888 bitmap is 16384 bytes and counts as 16, while anything
        // under 1024 bytes counts as 1.
        int retVal = value.getByteCount() / 1024;
        if (retVal == 0) {
            retVal = 1;
        }
        return retVal;
    }

    @Override
    public void onEntryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
    }

    @Override
    public void put(Long key, Bitmap item) {
        synchronized (mMissingAvatars) {
            // A null put leaves any bitmap already cached for this key in place.
            if (item == null) {
                mMissingAvatars.add(key);
            } else {
                mMissingAvatars.remove(key);
                super.put(key, item);
            }
        }
    }

    @Override
    public void remove(Long key) {
        synchronized (mMissingAvatars) {
            mMissingAvatars.remove(key);
            super.remove(key);
        }
    }

    @Override
    public void removeAll() {
        synchronized (mMissingAvatars) {
            mMissingAvatars.clear();
            super.removeAll();
        }
    }

    public boolean isMissingAvatar(Long key) {
        return mMissingAvatars.contains(key);
    }
}
