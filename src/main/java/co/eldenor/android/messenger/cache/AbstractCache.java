package co.eldenor.android.messenger.cache;

import android.util.LruCache;

/**
 * Memory cache control.  This should be subclassed with the appropriate methods for handling
 * entries being removed from the cache and defining the size of the keys & values being stored.
 */
public abstract class AbstractCache<K, E> {

    private final LruCache<K, E> mMemoryCache;

    /**
     * Initialize with a maximum size
     *
     * @param maxSize maximum size for the cache
     */
    public AbstractCache(int maxSize) {
        // Sizes and removals are delegated to the subclass, so the meaning of maxSize is set by
        // sizeOfEntry's units.
        mMemoryCache = new LruCache<K, E>(maxSize) {
            @Override
            public int sizeOf(K key, E value) {
                return AbstractCache.this.sizeOfEntry(key, value);
            }

            @Override
            public void entryRemoved(boolean evicted, K key, E oldValue, E newValue) {
                AbstractCache.this.onEntryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Allows the LruCache to be accessed directly
     */
    public LruCache<K, E> getMemoryCache() {
        return mMemoryCache;
    }

    /**
     * Gets the item that is specified by the key and lies inside the current
     * memory cache.
     *
     * @param key an item with a given key.
     * @return The value specified by the key.
     */
    public E get(K key) {
        return mMemoryCache.get(key);
    }

    /**
     * Determines if a given key is currently in the given memory cache.
     *
     * @param key a key for a given item.
     * @return True if the key corresponds to an item in cache and false otherwise.
     */
    public boolean contains(K key) {
        // A null from get stands for absence, which holds because put never stores null values.
        return mMemoryCache.get(key) != null;
    }

    /**
     * Adds item to memory cache as long as the inputted item is not null.
     *
     * @param key  item key specifying the location of where the item will lie in the cache.
     */
    public void put(K key, E item) {
        // Null items are dropped without error, because LruCache rejects null values.
        if (item != null) {
            mMemoryCache.put(key, item);
        }
    }

    /**
     * Removes a single entry from the cache
     */
    public void remove(K key) {
        mMemoryCache.remove(key);
    }

    /**
     * Removes all entries from the cache
     */
    public void removeAll() {
        // evictAll reports each removed entry to onEntryRemoved with evicted set to true.
        mMemoryCache.evictAll();
    }

    /**
     * When an entry is being removed subclasses can handle appropriate cleanup
     *
     * @param evicted  true if the entry is being removed to make space, false
     *                 if the removal was caused by a {@link #put(Object, Object)} or {@link #remove(Object)}.
     */
    public abstract void onEntryRemoved(boolean evicted, K key, E oldValue, E newValue);

    /**
     * Sub classes must specify how the size of a given entry is calculated.
     *
     * @return The size of the entry in terms of the units the cache uses (in most cases KB)
     */
    public abstract int sizeOfEntry(K key, E value);
}
