/*
 * Queues crypto work under a fixed job id, and createWorker supplies the crypto worker built from
 * the given SdkContext.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;
import android.content.Intent;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 Worker Service responsible for executing Crypto activities.

 @see WorkerService
 */
public class CryptoService extends WorkerService {
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CryptoService.class, JobSchedulerConstants.ID_CRYPTO_SERVICE, intent);
    }

    /**
     * Yields work to be run.
     */
    @Override
    public BaseWorker createWorker(Intent intent, SdkContext sdkContext) {
        // The intent is ignored here, and the worker is built with true, unlike
        // CryptoWorkerJobService, which passes false for the same factory call.
        return  WorkerFactory.getInstance().createCryptoWorker(sdkContext, true);
    }
}
