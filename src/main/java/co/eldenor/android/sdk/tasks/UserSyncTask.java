/*
 * After the worker finishes on the background thread, asks the worker's queue to schedule more
 * work for the worker's SdkContext. It skips this when the queue or the context is null.
 */
package co.eldenor.android.sdk.tasks;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.WorkQueue;

public class UserSyncTask extends WorkerTask {

    public UserSyncTask( BaseWorker worker, OnWorkCompletedListener onWorkCompletedListener ) {
        super( worker, onWorkCompletedListener );
    }

    @Override
    public void postAdditionalWork() {
        WorkQueue workQueue = mWorker.getQueue();
        SdkContext sdkContext = mWorker.getSdkContext();
        if ( workQueue != null && sdkContext != null ) {
            workQueue.scheduleWork( EldeNorOrm.context(), sdkContext );
        }
    }
}
