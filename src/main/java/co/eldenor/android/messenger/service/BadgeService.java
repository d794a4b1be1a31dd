/*
 * Runs the SDK's badge worker on JobIntentService's background thread for each enqueued intent;
 * the intent's contents are not read.
 */
package co.eldenor.android.messenger.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class BadgeService extends JobIntentService {
    private static final String TAG = BadgeService.class.getName();

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = JobSchedulerConstants.ID_BADGE_SERVICE;

    public static void enqueueWork(Context context, Intent work) {
        // Work for this class always goes under the same fixed job ID, which JobIntentService
        // requires across calls.
        enqueueWork(context, BadgeService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        WorkerFactory.getInstance().createBadgeWorker().doWork();
    }
}
