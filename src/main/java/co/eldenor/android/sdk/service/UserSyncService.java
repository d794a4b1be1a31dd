/*
 * A JobIntentService, by way of WorkerService, that picks one worker per queued intent. Requests
 * are told apart by the suffix of the intent action. The aged-message flag gets the delete worker
 * with its base URL, and the conference-call flag gets the call worker. Any other non-null action
 * gets the user-sync worker.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.DeleteAgedMessagesWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UserSyncService extends WorkerService {


	/**
	 * Enqueues the given intent for this service.
	 *
	 * @param context
	 */
	public static void enqueueWork(Context context, Intent intent) {
		// All work for this class is enqueued under the single ID_USER_SYNC_SERVICE job ID, as
		// JobIntentService expects one job ID per service class.
		JobIntentService.enqueueWork(context, UserSyncService.class, JobSchedulerConstants.ID_USER_SYNC_SERVICE, intent);
	}

	@Override
	public BaseWorker createWorker(Intent intent, SdkContext sdkContext) {
		String action = intent.getAction();
		if (action == null) {
			return null;
		}
		// endsWith matches the flag whether or not the action carries a prefix, so checking the
		// two specific flags first lets everything else fall through to user sync.
		if (action.endsWith(SdkServiceLauncher.FLAG_DELETE_AGED_MESSAGES)) {
			String baseUrl = intent.getExtras().getString(DeleteAgedMessagesWorker.INTENT_EXTRA_BASE_URL);
			return WorkerFactory.getInstance().createDeleteAgedMessageWorker(sdkContext, baseUrl);
		} else if (action.endsWith(SdkServiceLauncher.FLAG_CONFERENCE_CALL)) {
			return WorkerFactory.getInstance().createConferenceCallWorker(intent);
		} else {
			return WorkerFactory.getInstance().createUserSyncWorker(sdkContext);
		}
	}
}
