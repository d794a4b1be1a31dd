/*
 * Runs notification work as a JobIntentService under the fixed notify job ID, turning each queued
 * intent into a notify worker from WorkerFactory.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class NotifyService extends WorkerService {
 
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, NotifyService.class, JobSchedulerConstants.ID_NOTIFY_SERVICE, intent);
    }

    @Override
    public BaseWorker createWorker(Intent intent, SdkContext sdkContext) {
        // The SDK context argument is not used; the intent alone decides which notify worker is
        // built.
        return WorkerFactory.getInstance().createNotifyWorker(intent);
    }
}
