/*
 * Runs a BaseWorker's doWork on an AsyncTask background thread, then the postAdditionalWork hook,
 * then reports on the UI thread whether the worker needs scheduling again. Any exception from
 * doWork or the hook is logged and reported as true, so failed work counts as needing
 * rescheduling.
 */
package co.eldenor.android.sdk.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.sdk.worker.BaseWorker;

public class WorkerTask extends AsyncTask< Void, Void, Boolean > {

    public interface OnWorkCompletedListener {
        void onWorkCompleted( Boolean needsScheduling );
    }

    private static final String TAG = WorkerTask.class.getSimpleName();
    /**
     * Package-private so subclasses in this package, such as the sync task, can reach the worker's
     * queue and context.
     */
    BaseWorker mWorker;
    private OnWorkCompletedListener mOnWorkCompletedListener;

    public WorkerTask( BaseWorker worker, OnWorkCompletedListener onWorkCompletedListener ) {
        mWorker = worker;
        mOnWorkCompletedListener = onWorkCompletedListener;
    }

    @Override
    public Boolean doInBackground( Void... dummy ) {
        try {
            mWorker.doWork();
            postAdditionalWork();
            // Read only after the hook has run, so the hook's effects can change the answer.
            return mWorker.needsScheduling();
        } catch ( Exception e ) {
            Log.e( TAG, "Error occurred while doing work", e );
            return true;
        }
    }

    @Override
    public void onPostExecute( Boolean needsScheduling ) {
        super.onPostExecute( needsScheduling );
        if ( mOnWorkCompletedListener != null ) {
            mOnWorkCompletedListener.onWorkCompleted( needsScheduling );
        }
    }

    public void cancelWork() {
        mWorker.cancel();
    }

    /**
     * Runs on the background thread between doWork and needsScheduling and does nothing here. An
     * exception thrown from an override turns the result into true.
     */
    public void postAdditionalWork() {

    }
}
