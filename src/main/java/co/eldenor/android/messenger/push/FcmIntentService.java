package co.eldenor.android.messenger.push;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.DeleteDeviceOperation;
import co.eldenor.android.messenger.operation.DeviceSyncOperation;
import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.locks.AccountWipeSemaphore;
import co.eldenor.android.sdk.operation.DeviceOperations;
import co.eldenor.android.sdk.operation.EnvironmentOperations;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.JobServiceScheduler;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.android.sdk.worker.WorkItem;
import co.eldenor.android.sdk.worker.WorkQueue;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.messenger.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

/**
 * Handles FCM token updates and device or user sync pushes.
 */
public class FcmIntentService extends FirebaseMessagingService {

    private final static String TAG = FcmIntentService.class.getSimpleName();

    // User that this event belongs to. When not set, it means this is a global message
    private final static String EVENT_USER_ID = "eu_id";

    // Device that this event relates to
    private final static String EVENT_DEVICE_ID = "ed_id";

    // Type of push notification message received
    private final static String EVENT_TYPE = "et";

    // valid values for the et field
    private final static String EVENT_TYPE_DEVICE_SYNC = "device_sync";

    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Updating FCM token");

        // Persist the push token locally
        if (updateToken(token)) {
            Log.d(TAG, "Attempting to sync updated token");
            // Sync the push token up to the api if the sdk is loaded
            syncUpdatedToken();
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // FCM handling can be disabled per build
            if (!getResources().getBoolean(R.bool.eldenor_fcm_enabled)) {
                return;
            }

            handleFcmMessage(remoteMessage);
        } catch (Exception e) {
            Log.e(TAG, "Error processing FCM message", e);
        }

    }

    private void handleFcmMessage(RemoteMessage remoteMessage) {
        final String eventDeviceId = remoteMessage.getData().get(EVENT_DEVICE_ID); // used for both notifications and device sync
        final String eventUserId = remoteMessage.getData().get(EVENT_USER_ID); // used for user notifications only

        // Every message must name a device; without one it is dropped before the SDK is loaded.
        if (StringUtils.isBlank(eventDeviceId)) {
            // This is not a valid request
            Log.w(TAG, "Encountered FCM message with blank event device (ed_id) field");
            return;
        }

        // Pushes may arrive when the app is not running, so the SDK is loaded here on the service
        // thread.
        if (!MainApplication.isSdkLoaded()) {
            Log.d(TAG, "Loading sdk on FcmIntentService background thread...");
            MainApplication.loadSdk();
        }

        // A missing user id marks a global message, which syncs all devices.
        if (StringUtils.isBlank(eventUserId)) {
            // No user given: sync all devices
            Log.d(TAG, "Received device sync FCM intent");
            DeviceSyncOperation.execute(MainApplication.getAppContext(), null);

        } else {
            SdkContext context = SdkContext.getInstance(eventUserId);
            if (context == null) {
                Log.w(TAG, "Unable to get sdk context for push notification with eu_id: " + eventUserId);
                return;
            }

            // Message targets a device other than this one
            if (!context.getDeviceId().equals(eventDeviceId)) {
                Log.w(TAG, "Ignoring FCM message with unknown event device field");
                DeleteDeviceOperation.execute(MainApplication.getAppContext(), eventDeviceId, null);
                return;
            }

            doUserSyncWork(context);
        }
    }

    /**
     * Acquires the account-wipe semaphore around the sync so a wipe cannot run during it; the
     * finally block releases it on every path after acquiring.
     */
    private void doUserSyncWork(SdkContext context) {
        if (context == null) {
            AccountWipeSemaphore.getInstance().releaseOne();
            return;
        }

        try {
            // Acquire the semaphore protecting the app
            AccountWipeSemaphore.getInstance().acquireOne();

            // Perform user sync work
            UserSyncWorker userSync = WorkerFactory.getInstance().createUserSyncWorker(context);
            userSync.doWork();

            WorkQueue queue = userSync.getQueue();
            // Read notifications queued by the sync are sent now and removed from the queue one
            // item at a time.
            List<WorkItem> works = queue.getWork(JobSchedulerConstants.ID_NOTIFY_SERVICE, "NOTIFY_MESSAGE_READ");
            if (works != null) {
                for (WorkItem item : works) {
                    WorkerFactory.getInstance().createNotifyWorker(item.getWork()).doWork();
                    queue.removeWork(item);
                }
            }

            // Crypto work left in the queue is handed to a scheduled job instead of being run
            // inside the push handler.
            if (queue.dequeueJob(JobSchedulerConstants.ID_CRYPTO_SERVICE) != null) {
                Log.d(TAG, "Scheduling crypto work from fcm");
                JobServiceScheduler.scheduleCryptoJob(this, context.getUserId());
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception caught on handleFcmMessage");
        } finally {
            // Always release the Semaphore
            AccountWipeSemaphore.getInstance().releaseOne();
        }
    }

    /**
     * Stores the updated cloud messaging token
     *
     * @return true if token was updated, false if encountered error
     */
    private boolean updateToken(String newToken) {
        try {
            DeviceOperations.updatePushToken(newToken);
            Log.d(TAG, "Stored updated push token");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to store updated push token", e);
        }

        return false;
    }

    /**
     * Attempts to sync the updated push token. If the SDK is not loaded this operation is
     * skipped.
     */
    private void syncUpdatedToken() {
        // The token is already stored; if the SDK is not loaded, syncing it up is deferred.
        if (!MainApplication.isSdkLoaded()) {
            Log.d(TAG, "Postponing sync of updated push token until SDK is loaded");
            return;
        }

        try {
            EnvironmentOperations.init(MainApplication.getBaseUrl(), "co.eldenor.messenger");
        } catch (Exception e) {
            Log.d(TAG, "Failed to sync updated push token", e);
        }
    }

}
