/*
 * Runs entity cleanup jobs. Work enqueued under the entity cleanup job id arrives here, and
 * WorkerFactory builds the worker that does the cleanup from the incoming Intent and the SDK
 * context.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class EntityCleanupService extends WorkerService {

    private static final String TAG = EntityCleanupService.class.getCanonicalName();

    // public static API
    public static void enqueueWork(Context context, Intent work) {
        // Uses the same job id as EntityCleanUpLauncher's scheduled work items.
        JobIntentService
                .enqueueWork(context, EntityCleanupService.class, JobSchedulerConstants.ID_ENTITY_CLEAN_UP_SERVICE, work);
    }

    @Override
    public BaseWorker createWorker(Intent intent, SdkContext context) {
        // The worker is built for each Intent by the shared WorkerFactory instance, with this
        // service and the SDK context passed along.
        return WorkerFactory.getInstance().createEntityCleanUpWorker(this, context, intent);
    }
}
