package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base class of the app's background tasks. Subclasses override doInBackground, onPreExecute,
 * onPostExecute and onCancelled as on AsyncTask.
 */
public abstract class StandardAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    /**
     * Two worker threads, for loads that may run side by side (such as image loading) without
     * queueing behind the serial executor.
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
