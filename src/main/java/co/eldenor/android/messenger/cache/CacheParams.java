package co.eldenor.android.messenger.cache;

public class CacheParams {

    /** Default on-device memory cache size */
    private static final int DEFAULT_CACHE_SIZE = 5 * 1024;

    /** 1KB = 1024 bytes */
    private static final int KB = 1024;

    /** 1MB = 1024 bytes * 1024 bytes */
    private static final int MB = 1024 * KB;

    /** Minimum memory cache percent to set */
    private static final float MIN_CACHE_PCT = 0.01f;

    /** Maximum memory cache percent to set */
    private static final float MAX_CACHE_PCT = 0.80f;

    /**
     * Memory cache size.
     */
    private int mCacheSize = DEFAULT_CACHE_SIZE;

    /**
     * Sets the memory cache size based on a percentage of the max available VM memory.
     * <h4>Sample Usage:</h4>
     * <p>
     * For example, setting {@code setCacheSizePercent(0.25f)} will
     * set memory cache to 25% of the app's available memory.
     * </p>
     *
     * @param percent Percent of available app memory to use to size memory cache
     */
    public void setCacheSizePercent(float percent) {
        if (percent < MIN_CACHE_PCT || percent > MAX_CACHE_PCT) {
            throw new IllegalArgumentException("setCacheSizePercent - percent must be "
                    + "between 0.01 and 0.8 (inclusive)");
        }
        // Converts the share of maximum heap into KB; for example 0.25 of 256 MB gives 65536 KB.
        mCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * @return The cache size to use in KB
     */
    public int getCacheSize() {
        return mCacheSize;
    }

}
