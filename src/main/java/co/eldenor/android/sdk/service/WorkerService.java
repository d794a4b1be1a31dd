/*
 * Runs each handled intent through a worker that the subclass builds, then keeps that worker so
 * scheduleMoreWork can pass this service and the worker's SdkContext to its queue.
 */
package co.eldenor.android.sdk.service;

import android.content.Intent;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BaseWorker;

public abstract class WorkerService extends BaseSdkService {

	/**
	 * The worker we are using
	 */
	private BaseWorker mWorker;

	public WorkerService() {
		super();
	}

	@Override
	public void onHandleServiceWork(Intent intent, SdkContext sdkContext) {
		mWorker = createWorker(intent, sdkContext);
		mWorker.doWork();
	}

	public abstract BaseWorker createWorker(Intent intent, SdkContext sdkContext);

	@Override
	public void scheduleMoreWork() {
		// Before any intent has been handled there is no worker, so nothing is scheduled.
		if (mWorker != null) {
			mWorker.getQueue().scheduleWork(this, mWorker.getSdkContext());
		}
	}
}
