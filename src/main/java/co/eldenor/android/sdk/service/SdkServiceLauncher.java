/*
 * Static entry points that turn SDK requests into background work, in-process notifications or a
 * delayed cleanup alarm. Most work requests pair a JobSchedulerConstants job ID with an action
 * flag and go through WorkerFactory. The three-argument startConferenceCallWork instead enqueues
 * straight into UserSyncService. Several flags share the user-sync job ID, and UserSyncService
 * picks the worker from the action's suffix. Call notifications either run a notify worker at once
 * on the calling thread or are sent through LocalBroadcastManager. The broadcast, alarm and
 * online-check paths use EldeNorOrm.context() rather than a passed Context.
 */
package co.eldenor.android.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.worker.DeleteAgedMessagesWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.Calendar;
import java.util.Date;

public class SdkServiceLauncher {

	private static final String TAG = SdkServiceLauncher.class.getSimpleName();

	public static final String FLAG_DELETE_AGED_MESSAGES = "DELETE_AGED_MESSAGES";
	public static final String FLAG_START_LAUNCHER_ACTIVITY = "START_LAUNCHER_ACTIVITY";
	public static final String FLAG_NOTIFY_CALL = "NOTIFY_CALL";
	public static final String FLAG_NOTIFY_MESSAGE_SEND_FAILED = "NOTIFY_MESSAGE_SEND_FAILED";

	public static final String FLAG_SYNC = "SYNC";
	public static final String FLAG_CRYPTO = "CRYPTO";
	public static final String FLAG_TRANSFER_ATTACHMENTS = "TRANSFER_ATTACHMENTS";
	public static final String FLAG_TRANSFER_AVATARS = "TRANSFER_AVATARS";
	public static final String FLAG_CONFERENCE_CALL = "CONFERENCE_CALL";

	/**
	 * Seconds added after a message's expiry time before the cleanup broadcast fires.
	 */
	private static final int EXPIRE_INTENT_DELAY = 10;

	public static final int DELETE_AGED_MESSAGE_REQUEST_ID = 4040;
	public static final int CANCEL_DELETE_AGED_MESSAGE_REQUEST_ID = 4050;
	/**
	 * Request code for the cleanup PendingIntent, so each call to scheduleMessageExpirationIntent
	 * builds a matching PendingIntent and replaces the earlier alarm.
	 */
	public static final int CLEAN_UP_EXPIRED_MESSAGE_REQUEST_ID = 4060;

	/**
	 * Starts a user sync if the SDK context is set and the device is online.
	 *
	 * @param context
	 * @param sdkContext
	 */
	public static void performSync(final Context context, final SdkContext sdkContext) {
		if (sdkContext == null) {
			Log.w(TAG, "Refusing to sync because sdkContext is null");
			return;
		}
		// The online check uses the SDK's own context, not the context argument, which is only
		// used to schedule the work.
		if (!NetworkUtils.isOnline(EldeNorOrm.context())) {
			Log.d(TAG, "Refusing to sync because device is offline");
			return;
		}
		// otherwise, load new content
		startUserSyncWork(context, sdkContext.getUserId());
	}

	/**
	 * This and the next three methods differ only in the job ID and flag given to
	 * WorkerFactory.scheduleBasicWorkItem.
	 */
	public static void startUserSyncWork(Context context, String userId) {
		WorkerFactory.scheduleBasicWorkItem(context, userId, JobSchedulerConstants.ID_USER_SYNC_SERVICE, FLAG_SYNC);
	}

	public static void startCryptoIntent(Context context, String userId) {
		WorkerFactory.scheduleBasicWorkItem(context, userId, JobSchedulerConstants.ID_CRYPTO_SERVICE, FLAG_CRYPTO);
	}

	public static void startAttachmentTransferIntent(Context context, String userId) {
		WorkerFactory.scheduleBasicWorkItem(context, userId, JobSchedulerConstants.ID_FILE_TRANSFER_SERVICE, FLAG_TRANSFER_ATTACHMENTS);
	}

	public static void startAvatarTransferIntent(Context context, String userId) {
		WorkerFactory.scheduleBasicWorkItem(context, userId, JobSchedulerConstants.ID_AVATAR_TRANSFER_SERVICE, FLAG_TRANSFER_AVATARS);
	}

	public static void startDeviceSyncWork(Context context, long environmentId) {
		// The literal "base" takes the place where other methods pass a user ID, and the
		// environment ID travels as an extra.
		Intent workIntent = WorkerFactory.createWork("base", FLAG_SYNC);
		workIntent.putExtra("environment_id", environmentId);
		WorkerFactory.scheduleWork(context, WorkerFactory.createWorkItem(context, JobSchedulerConstants.ID_DEVICE_SYNC_SERVICE, workIntent));
	}

	public static void startDeleteAgedMessagesWork(Context context, String userId, String baseUrl) {
		Intent workIntent = WorkerFactory.createWork(userId, FLAG_DELETE_AGED_MESSAGES);
		workIntent.putExtra(DeleteAgedMessagesWorker.INTENT_EXTRA_BASE_URL, baseUrl);
		// This is scheduled under the user-sync job ID, and UserSyncService tells it apart by the
		// action ending in FLAG_DELETE_AGED_MESSAGES.
		WorkerFactory.scheduleWork(context, WorkerFactory.createWorkItem(context, JobSchedulerConstants.ID_USER_SYNC_SERVICE, workIntent));
	}

	public static void startConferenceCallWork(Context context, String userId, String action, Bundle bundle) {
		Intent workIntent = WorkerFactory.createWork(userId, FLAG_CONFERENCE_CALL);
		workIntent.putExtra("EXTRA_CALL_ACTION", action);
		// The bundle is merged after the action extra, so an "EXTRA_CALL_ACTION" key in the bundle
		// would replace the action argument.
		workIntent.putExtras(bundle);
		WorkerFactory.scheduleWork(context, WorkerFactory.createWorkItem(context, JobSchedulerConstants.ID_USER_SYNC_SERVICE, workIntent));
	}

	/**
	 * Unlike the overload above, this skips WorkerFactory and enqueues the intent directly on
	 * UserSyncService's JobIntentService queue.
	 */
	public static void startConferenceCallWork(Context context, String userId, String action) {
		Intent workIntent = generateConferenceCallActionIntent(userId, action);
		UserSyncService.enqueueWork(context, workIntent);
	}

	public static Intent generateConferenceCallActionIntent(String userId, String action) {
		Intent workIntent = generateSdkServiceIntent(userId, SdkServiceLauncher.FLAG_CONFERENCE_CALL);
		workIntent.putExtra("EXTRA_CALL_ACTION", action);
		return workIntent;
	}

	public static void doNotifyIncomingCallWork(String userId, Bundle bundle) {
		// Runs the notify worker synchronously on the caller's thread, whereas
		// broadcastNotifyCallIntent only posts an in-process broadcast.
		Intent intent = createSdkBroadcastIntent(userId, FLAG_NOTIFY_CALL);
		// Bundle extras are merged afterwards, so a "NOTIFY_CALL_ACTION" key in the bundle
		// overrides "INCOMING_CALL".
		intent.putExtra("NOTIFY_CALL_ACTION", "INCOMING_CALL");
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		WorkerFactory.getInstance().createNotifyWorker(intent).doWork();
	}

	public static void doNotifyCancelIncomingCallWork(String userId, Bundle bundle) {
		Intent intent = createSdkBroadcastIntent(userId, FLAG_NOTIFY_CALL);
		intent.putExtra("NOTIFY_CALL_ACTION", "CANCEL_NOTIFY_INCOMING_CALL");
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		WorkerFactory.getInstance().createNotifyWorker(intent).doWork();
	}

	public static void broadcastNotifyCancelIncomingCallIntent(String userId, Bundle bundle) {
		broadcastNotifyCallIntent(userId, "CANCEL_NOTIFY_INCOMING_CALL", bundle);
	}

	public static void broadcastNotifyCallIntent(String userId, String action, Bundle bundle) {
		Intent intent = createSdkBroadcastIntent(userId, FLAG_NOTIFY_CALL);
		intent.putExtra("NOTIFY_CALL_ACTION", action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(EldeNorOrm.context()).sendBroadcast(intent);
	}

	public static void broadcastMessageSendFailed(String sdkUserId, Bundle bundle) {
		Intent intent = createSdkBroadcastIntent(sdkUserId, SdkServiceLauncher.FLAG_NOTIFY_MESSAGE_SEND_FAILED);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		LocalBroadcastManager.getInstance(EldeNorOrm.context()).sendBroadcast(intent);
	}

	public static void scheduleMessageExpirationIntent(String sdkUserId, Date futureDateToExecuteMessageExpiration) {
		Intent intent = SdkServiceLauncher.createSdkBroadcastIntent(sdkUserId, "CLEANUP_EXPIRATION");
		Calendar cal = Calendar.getInstance();
		cal.setTime(futureDateToExecuteMessageExpiration);
		cal.add(Calendar.SECOND, EXPIRE_INTENT_DELAY);
		// FLAG_IMMUTABLE exists only from API 23 (M), so older devices get no flags.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(EldeNorOrm.context().getApplicationContext(), //Context
				CLEAN_UP_EXPIRED_MESSAGE_REQUEST_ID,                                        //request id
				intent,                                                                     //intent
				flags);
		AlarmManager alarmManager = (AlarmManager) EldeNorOrm.context().getSystemService(Context.ALARM_SERVICE);
		// Removes any alarm already held by this PendingIntent, so only the latest expiry date is
		// scheduled.
		alarmManager.cancel(pendingIntent);
		// ELAPSED_REALTIME expects a point on the boot clock, so the delay is added to the current elapsed time
		alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + calculateElapsedTimeFromToday(cal.getTimeInMillis()), pendingIntent);
	}

	/**
	 * Uses the WorkerFactory path with the call ID under "EXTRAS_CALL_ID", while endAllCalls uses
	 * the direct enqueue path and needs no call ID.
	 */
	public static void endCall(Context context, SdkContext sdkContext, Long call) {
		Bundle b = new Bundle();
		b.putLong("EXTRAS_CALL_ID", call);
		startConferenceCallWork(context, sdkContext.getUserId(), "ACTION_END_CALL", b);
	}

	public static void endAllCalls(Context context, SdkContext sdkContext) {
		// A null sdkContext makes this a silent no-op.
		if (sdkContext != null) {
			startConferenceCallWork(context, sdkContext.getUserId(), "ACTION_END_ALL_CALLS");
		}
	}

	/**
	 * Starts the sync service if not running
	 *
	 * @param context
	 * @param sdkContext
	 */
	public static void startSyncServiceIfNotRunning(Context context, SdkContext sdkContext) {
		// Sync starts only when both arguments are non-null and ServiceHelper reports
		// UserSyncService as not running.
		if (!(sdkContext == null || context == null) && !ServiceHelper.isServiceRunning(context, UserSyncService.class)) {
			SdkServiceLauncher.startUserSyncWork(context, sdkContext.getUserId());
		}
	}

	/**
	 * Builds the broadcast form of the aged-message request, with the same base-URL extra as
	 * startDeleteAgedMessagesWork, but does not send or schedule it.
	 */
	public static Intent createIntentServiceDeleteAgedMessages(String sdkUserId, String baseUrl) {
		Intent intent = SdkServiceLauncher.createSdkBroadcastIntent(sdkUserId, SdkServiceLauncher.FLAG_DELETE_AGED_MESSAGES);
		intent.putExtra(DeleteAgedMessagesWorker.INTENT_EXTRA_BASE_URL, baseUrl);
		return intent;
	}

	public static Intent generateSdkServiceIntent(String userId, String action) {
		// The intent carries only an action and the "sdk_user_id" extra, with no target component.
		Intent intent = new Intent(action);
		intent.putExtra("sdk_user_id", userId);
		return intent;
	}

	/**
	 * Returns the delay from now until the given wall-clock time. For example, an expiry five
	 * minutes ahead plus the 10-second EXPIRE_INTENT_DELAY gives 310000 ms. A time already past,
	 * or exactly now, falls back to one minute (60000 ms), so overdue cleanups still fire soon.
	 */
	private static long calculateElapsedTimeFromToday(long futureTimeInMillis) {
		final long MILLI_IN_MINUTE = 60 * 1000;
		Calendar cal = Calendar.getInstance();
		final long modernTimeInMillis = cal.getTimeInMillis();
		if ((futureTimeInMillis) > modernTimeInMillis) {
			return futureTimeInMillis - modernTimeInMillis;
		}
		return MILLI_IN_MINUTE;
	}

	public static Intent createSdkBroadcastIntent(String sdkUserId, String flag) {
		// A notify worker is created with a null intent only to build the broadcast intent. That
		// worker is never run here.
		Intent intent = WorkerFactory.getInstance().createNotifyWorker(null)
				.generateNotifyWorkerBroadcastIntent(EldeNorOrm.context(), sdkUserId, flag);
		return intent;
	}
}
