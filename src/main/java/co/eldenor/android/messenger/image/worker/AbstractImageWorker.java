package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.eldenor.android.messenger.cache.AbstractCache;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.messenger.R;

import java.lang.ref.WeakReference;

/**
 * An abstract superclass for a class that loads images asynchronously and
 * renders them into ImageViews. Loaded values are cached to prevent
 * redundant loads.
 *
 * Use setExitTasksEarly(true) to prematurely terminate work in progress, and
 * setPauseWork(true) / setPauseWork(false) to pause and resume loading.
 *
 * When implementing your AbstractImageWorker, you'll need to implement
 * {@link AbstractImageWorker#loadOriginal} and {@link AbstractImageWorker#render},
 * and may override:
 *   - {@link AbstractImageWorker#getLoadingDrawable}
 *
 */
public abstract class AbstractImageWorker<K, V> {
    /**
     * Tag for every log line in this class, including the cache clear and close messages.
     */
    private static final String TAG = AbstractImageWorker.class.getCanonicalName();

    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_CLOSE = 1;
    /**
     * Read by the loader tasks' threads without synchronization. It is set through
     * setExitTasksEarly.
     */
    private boolean mExitTasksEarly;
    private final Object mPauseWorkLock = new Object();
    private Drawable mLoadingDrawable;

    private Context mContext;
    private AbstractCache<K, V> mCache;

    /**
     * Guarded by mPauseWorkLock. Loader tasks wait on that lock while this is true.
     */
    private boolean mPauseWork;

    /**
     * The cache may be null; every cache access below checks for that and then loads without
     * caching. A null defaultLoadingImage leaves mLoadingDrawable null.
     */
    public AbstractImageWorker(Context context, AbstractCache<K, V> cache, Bitmap defaultLoadingImage) {
        mContext = context;
        mCache = cache;
        if (defaultLoadingImage != null) {
            mLoadingDrawable = new BitmapDrawable(context.getResources(), defaultLoadingImage);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public AbstractCache<K, V> getCache() {
        return mCache;
    }

    public void removeFromCache(K key) {
        if (mCache != null && key != null) {
            mCache.remove(key);
        }
    }

    /**
     * Load an image specified by the data parameter into an image view (passed
     * in as source). If the image is cached, it is rendered immediately. If not,
     * a loading drawable will be set while the task is processing.
     */
    public void load(K key, ImageView source, ProgressBar progressBar, View container, RenderCallback renderCallback) {
        // The key cannot be null, because cancelPotentialWork and the cache lookup compare against
        // it.
        ArgUtils.notNull(key, "key");
        V value = null;

        if (mCache != null) {
            value = mCache.get(key);
        }

        // Clearing the image_load tag detaches any task still running for this view. Its
        // getAttachedViewPair then returns null, so it will not render over the cached image.
        if (value != null) {
            // Cached image found, do it immediately
            invokeRender(key, source, container, value, false, renderCallback);
            // Null out the task
            source.setTag(R.id.image_load, null);
        } else if (cancelPotentialWork(key, source)) {
            // Otherwise run the worker task
            Drawable cachedMatch = getLoadingDrawable(source, mLoadingDrawable, key);

            source.setImageDrawable(cachedMatch);

            // Fade only when the placeholder is empty or is the default loading image. A different
            // drawable from getLoadingDrawable is shown without a fade.
            final boolean fadeIn = cachedMatch == null || cachedMatch.equals(mLoadingDrawable);

            final ImageWorkerTask task = new ImageWorkerTask(key, source, container, progressBar, fadeIn, renderCallback);
            final AsyncImageWorkerHolder asyncDrawable = new AsyncImageWorkerHolder(task);

            // The tag must be set before the task runs. The background checks treat a task as
            // attached only while the view's tag points back to it; otherwise it exits early.
            source.setTag(R.id.image_load, asyncDrawable);
            task.executeOnExecutor(StandardAsyncTask.DUAL_THREAD_EXECUTOR);
        }
    }

    /**
     * Set whether the worker should pause loading images.
     */
    public void setPauseWork(boolean pauseWork) {
        // The lock is the same monitor doInBackground waits on, so notifyAll wakes paused tasks.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Called when the processing is complete and the final drawable should be set on the
     * ImageView.
     */
    public abstract void render(K key, ImageView imageView, View container, V value, boolean fadeIn);

    /**
     * Subclasses should override this to define any processing work that must happen to produce the
     * final image/data.
     */
    public abstract V loadOriginal(K key);

    /**
     * Called when the ImageWorker task is about to start. Use this to initialize
     * subclass logic.
     */
    public void onPreExecute() { }

    /**
     * Called when the ImageWorker task is finished. Can be used by a subclass implementation to
     * take some action.
     */
    public void onPostExecute(K key, V value) { }

    /**
     * Returns the drawable shown while the image is processing. By default this is the
     * given drawable.
     */
    public Drawable getLoadingDrawable(ImageView imageView, Drawable cachedImage, K key) {
        return cachedImage;
    }

    /**
     * If set to true, tasks stop before loading or rendering their image.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        // Unpausing wakes tasks waiting in doInBackground. They then see mExitTasksEarly and skip
        // loading.
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final AbstractImageWorker.ImageWorkerTask workerTask = getWorkerTask(imageView);
        //noinspection SimplifiableIfStatement
        if (workerTask != null) {
            // cancel(true) may interrupt the background thread. The pause loop then sees
            // isCancelled and stops waiting.
            workerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no
     * work in progress on the provided ImageView. Returns false if the work in progress deals with the
     * same provided key. The work is still in progress if this method returns false.
     */
    private boolean cancelPotentialWork(K key, ImageView imageView) {
        // A task whose key is null or different is cancelled. The caller then replaces the tag
        // with its own task.
        final ImageWorkerTask workerTask = getWorkerTask(imageView);

        if (workerTask != null) {
            final Object bitmapData = workerTask.key;
            if (bitmapData == null || !bitmapData.equals(key)) {
                workerTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the cache.
     */
    private void clearCacheInternal() {
        if (mCache != null) {
            mCache.removeAll();
            Log.d(TAG, "Cache cleared");
        }
    }

    /**
     * Closes the cache.
     */
    private void closeCacheInternal() {
        if (mCache != null) {
            // Closing only drops the reference. Later loads and lookups then run without a cache.
            mCache = null;
            Log.d(TAG, "Cache closed");
        }
    }

    /**
     * Clears the image cache used internally to improve performance. Note that for caches
     * that are shared across ImageWorker classes, that may not be desired.
     */
    public void clearCache() {
        // The clear runs on a background task, so the cache may still hold entries right after
        // this returns.
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * Closes the image cache used internally to improve performance.
     */
    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    private void invokeRender(K key, ImageView source, View container, V value, boolean fadeIn, RenderCallback renderCallback) {
        if (key != null && source != null) {
            // The dao_id tag marks what the view is currently bound to. A different key means the
            // view was rebound, so rendering is skipped. Without a key, a view or a dao_id tag,
            // rendering always happens.
            Object tag = source.getTag(R.id.dao_id);
            if (tag != null && !key.equals(tag)) {
                return;
            }
        }
        render(key, source, container, value, fadeIn);
        if (renderCallback != null) {
            renderCallback.onPostRender();
        }
    }

    /**
     * The actual ImageWorker task
     */
    public class ImageWorkerTask extends StandardAsyncTask<Void, Void, V> {

        private final K key;
        /**
         * Held weakly so a pending task does not keep a discarded view alive. A collected view
         * makes shouldExitEarly true.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final boolean fadeIn;
        private final WeakReference<View> parentView;
        private final WeakReference<ProgressBar> progressBarReference;
        private RenderCallback renderCallback;

        public ImageWorkerTask(K key, ImageView imageView, View parentView, ProgressBar progressBar, boolean fadeIn, RenderCallback renderCallback) {
            this.key = key;
            this.imageViewReference = new WeakReference<>(imageView);
            this.parentView = new WeakReference<>(parentView);
            this.progressBarReference = new WeakReference<>(progressBar);
            this.fadeIn = fadeIn;
            this.renderCallback = renderCallback;
        }

        private boolean shouldExitEarly() {
            return isCancelled() || getAttachedImageView() == null || mExitTasksEarly;
        }

        @Override
        public void onPreExecute() {
            AbstractImageWorker.this.onPreExecute();
        }

        /**
         * Background processing.
         */
        @Override
        public V doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // Loop because wait can return on notifyAll from setPauseWork(false) or
                // onCancelled, or on interrupt. The condition is rechecked each time.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Interrupted while waiting for pause work lock", e);
                    }
                }
            }

            V value = null;
            // The cache is read again here because another task may have stored the value since
            // load() checked it.
            if (!shouldExitEarly()) {
                value = getFromCache(key);
            }

            if (value == null && !shouldExitEarly()) {
                try {
                    // Load failures are logged and leave value null. render then receives null and
                    // shows its failure state.
                    value = loadOriginal(key);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load image content", e);
                }
            }

            addToCache(key, value);
            return value;
        }

        /**
         * Returns the cached data
         */
        private V getFromCache(K key) {
            final AbstractCache<K, V> cache = mCache;
            return cache != null ? cache.get(key) : null;
        }

        private void addToCache(K key, V value) {
            // A null result is cached only when the task was not cut short, so an aborted load
            // does not record a miss.
            final AbstractCache<K, V> cache = mCache;
            if (cache != null && (value != null || !shouldExitEarly())) {
                cache.put(key, value);
            }
        }

        /**
         * Called when the processing is complete and the final bitmap should be set on the
         * ImageView.
         */
        @Override
        public void onPostExecute(V value) {
            AbstractImageWorker.this.onPostExecute(key, value);

            Pair<ImageView, ProgressBar> pair = getAttachedViewPair();
            if (pair != null) {
                ProgressBar progressBar = pair.second;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                ImageView imageView = pair.first;
                if (imageView != null) {
                    // On cancel or early exit the render is skipped, but the tag is still cleared
                    // below.
                    if (!isCancelled() && !mExitTasksEarly) {
                        invokeRender(key, imageView, parentView.get(), value, fadeIn, renderCallback);
                    }
                    imageView.setTag(R.id.image_load, null);
                }
            }
        }

        @Override
        public void onCancelled(V value) {
            super.onCancelled(value);
            renderCallback = null;
            // Wakes a task of this worker that may still be waiting in the pause loop, so it can
            // see its cancellation.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        private Pair<ImageView, ProgressBar> getAttachedViewPair() {
            ImageView imageView = imageViewReference.get();
            ProgressBar progressBar = progressBarReference.get();
            ImageWorkerTask bitmapWorkerTask = getWorkerTask(imageView);
            // Identity check through the view's tag. A view reused for another load returns null,
            // and this task leaves it alone.
            if (this.equals(bitmapWorkerTask)) {
                return new Pair<>(imageView, progressBar);
            } else {
                return null;
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            ImageWorkerTask bitmapWorkerTask = getWorkerTask(imageView);
            if (this.equals(bitmapWorkerTask)) {
                return imageView;
            } else {
                return null;
            }
        }
    }

    /**
     * Retrieves the ImageWorkerTask from an ImageView.
     */
    private static AbstractImageWorker.ImageWorkerTask getWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Object drawable = imageView.getTag(R.id.image_load);
            // Other tag values are ignored, so the image_load tag may hold anything without
            // breaking lookup.
            if (drawable != null && drawable instanceof AsyncImageWorkerHolder) {
                final AsyncImageWorkerHolder asyncDrawable = (AsyncImageWorkerHolder) drawable;
                return asyncDrawable.getWorkerTask();
            }
        }
        return null;
    }

    /**
     * Holds a weak reference to the task loading the image of an ImageView.
     */
    public static class AsyncImageWorkerHolder
    {
        /**
         * Weak so the view's tag does not keep a finished task alive. Once collected, the view
         * counts as having no work.
         */
        private final WeakReference<AbstractImageWorker.ImageWorkerTask> workerTaskReference;

        public AsyncImageWorkerHolder(AbstractImageWorker.ImageWorkerTask bitmapWorkerTask) {
            workerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public AbstractImageWorker.ImageWorkerTask getWorkerTask() {
            return workerTaskReference.get();
        }
    }

    public class CacheAsyncTask extends StandardAsyncTask<Object, Void, Void> {

        private CacheAsyncTask() {}

        @Override
        public Void doInBackground(Object... params) {
            // params[0] must be an Integer of MESSAGE_CLEAR or MESSAGE_CLOSE; anything else is
            // only logged.
            switch ((Integer)params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
                default:
                    Log.w(TAG, "Invalid argument to CacheAsyncTask: " + params[0]);
            }
            return null;
        }
    }

    public interface RenderCallback {
        void onPostRender();
    }
}
