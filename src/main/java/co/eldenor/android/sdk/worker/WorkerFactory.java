/*
 * Routes the SDK's background work. It maps job ids to service components, builds work intents
 * tagged with a user id, creates worker objects and dispatches work items. One process-wide
 * instance, set once through setInstance, is read by the static helpers and by
 * WorkQueue.scheduleWork, so setInstance must run before any of them. Items built by
 * createBasicSdkWorkItem or createWorkItem go to scheduleWork. After a short delay on the main
 * thread, it either runs a user sync in-process through UserSyncTask or enqueues the item with
 * JobIntentService.
 */
package co.eldenor.android.sdk.worker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.service.AvatarTransferService;
import co.eldenor.android.sdk.service.CryptoService;
import co.eldenor.android.sdk.service.DeviceSyncService;
import co.eldenor.android.sdk.service.EntityCleanupService;
import co.eldenor.android.sdk.service.FileTransferService;
import co.eldenor.android.sdk.service.NotifyService;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.service.UserSyncService;
import co.eldenor.android.sdk.tasks.UserSyncTask;
import co.eldenor.android.sdk.tasks.WorkerTask;
import co.eldenor.android.sdk.util.BundleUtils;

public class WorkerFactory {

    private static final String TAG = WorkerFactory.class.getSimpleName();

    /**
     * Null until setInstance runs. The static helpers dereference getInstance() without checking.
     */
    private static WorkerFactory instance = null;

    /**
     * A plain field with no synchronization, so readers on other threads get no visibility
     * guarantee.
     */
    private SdkContext mActiveUserContext;

    /**
     * A second call throws IllegalStateException, even when it passes the same object.
     */
    public static void setInstance(WorkerFactory workerFactory) {
        if (instance != null) {
            throw new IllegalStateException("Worker factory has been already assigned");
        }
        instance = workerFactory;
    }

    public static WorkerFactory getInstance() {
        return instance;
    }

    /**
     * Returns null for ID_BADGE_SERVICE and for any unmatched id. Items built from such ids carry
     * a null component.
     */
    public ComponentName getComponent(Context context, int jobId) {
        if (jobId == JobSchedulerConstants.ID_DEVICE_SYNC_SERVICE) {
            return new ComponentName(context, DeviceSyncService.class);
        } else if (jobId == JobSchedulerConstants.ID_USER_SYNC_SERVICE) {
            return new ComponentName(context, UserSyncService.class);
        } else if (jobId == JobSchedulerConstants.ID_CRYPTO_SERVICE) {
            return new ComponentName(context, CryptoService.class);
        } else if (jobId == JobSchedulerConstants.ID_FILE_TRANSFER_SERVICE) {
            return new ComponentName(context, FileTransferService.class);
        } else if (jobId == JobSchedulerConstants.ID_AVATAR_TRANSFER_SERVICE) {
            return new ComponentName(context, AvatarTransferService.class);
        } else if (jobId == JobSchedulerConstants.ID_ENTITY_CLEAN_UP_SERVICE) {
            return new ComponentName(context, EntityCleanupService.class);
        } else if (jobId == JobSchedulerConstants.ID_BADGE_SERVICE) {
            return null;
        } else if (jobId == JobSchedulerConstants.ID_NOTIFY_SERVICE) {
            return new ComponentName(context, NotifyService.class);
        }
        return null;
    }

    public SdkContext getActiveUserContext() {
        return mActiveUserContext;
    }

    public void setActiveUserContext(SdkContext sdkContext) {
        mActiveUserContext = sdkContext;
    }

    /**
     * For example, ("app", "SYNC") gives "app.intent.SYNC", whose suffix is what shouldRunSyncTask
     * and WorkQueue.getWork test.
     */
    public String getAction(String appActionName, String actionName) {
        return appActionName + ".intent." + actionName;
    }

    /**
     * With this base value shouldRunSyncTask is always false, so sync work goes through
     * JobIntentService unless a subclass overrides this.
     */
    public boolean isActivityVisible() {
        return false;
    }

    /**
     * The component comes from the installed instance, so an overridden getComponent changes
     * routing here.
     */
    public static WorkItem createWorkItem(final Context context, int jobId, Intent workIntent) {
        return new WorkItem(jobId, WorkerFactory.getInstance().getComponent(context, jobId), workIntent);
    }

    public static Intent createWork(String userId, String action) {
        Intent work = new Intent(action);
        addSdkUserIdToIntent(userId, work);
        return work;
    }

    /**
     * Stores the user id under a fixed extra key. startSyncTask later reads the id from the intent
     * extras through BundleUtils.
     */
    private static void addSdkUserIdToIntent(String userId, Intent intent) {
        intent.putExtra("sdk_user_id", userId);
    }

    /**
     * This and most other factory methods build workers on EldeNorOrm.context() instead of a
     * caller context. createEntityCleanUpWorker is the one that takes the context as given.
     */
    public CryptoWorker createCryptoWorker(SdkContext sdkContext, boolean empty) {
        return new CryptoWorker(EldeNorOrm.context(), sdkContext, empty);
    }

    public UserSyncWorker createUserSyncWorker(SdkContext sdkContext) {
        return new UserSyncWorker(EldeNorOrm.context(), sdkContext);
    }

    public ConferenceCallWorker createConferenceCallWorker(Intent workIntent) {
        return new ConferenceCallWorker(workIntent);
    }

    public DeleteAgedMessagesWorker createDeleteAgedMessageWorker(SdkContext sdkContext,
                                                                  String conversationId) {
        return new DeleteAgedMessagesWorker(EldeNorOrm.context(), sdkContext, conversationId);
    }

    public NotifyWorker createNotifyWorker(Intent workIntent) {
        return new NotifyWorker(EldeNorOrm.context(), workIntent);
    }

    public NotifyWorker createNotifyWorker() {
        return new NotifyWorker(EldeNorOrm.context());
    }

    public EntityCleanUpWorker createEntityCleanUpWorker(Context context, SdkContext sdkContext,
                                                         Intent workIntent) {
        return new EntityCleanUpWorker(context, sdkContext, workIntent);
    }

    public BadgeWorker createBadgeWorker() {
        return new BadgeWorker();
    }

    public static void scheduleBasicWorkItem(Context context, String sdkUserId, int jobId, String action) {
        WorkItem workItem = createBasicSdkWorkItem(context, sdkUserId, jobId, action);
        scheduleWork(context, workItem);
    }

    /**
     * Every call posts its own Runnable. Non-sync work, and sync work that fails
     * shouldRunSyncTask, is enqueued with the item's component and job id.
     */
    public static void scheduleWork(final Context context, final WorkItem workItem) {
        // enqueued work is started on the main thread after 25ms
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isSyncWork(workItem)) {
                            if (shouldRunSyncTask(workItem)) {
                                startSyncTask(workItem, context);
                            } else {
                                JobIntentService.enqueueWork(context, workItem.getComponent(),
                                        workItem.getJobId(), workItem.getWork());
                            }
                        } else {
                            JobIntentService.enqueueWork(context, workItem.getComponent(),
                                    workItem.getJobId(), workItem.getWork());
                        }
                    }
                }, 25);
    }

    /**
     * Compares the component's class name with UserSyncService, so the item must carry a non-null
     * component.
     */
    private static boolean isSyncWork(WorkItem item) {
        return item.getComponent().getClassName().equals(UserSyncService.class.getName());
    }

    /**
     * All five conditions must hold. For example, a visible activity, a user id extra and the
     * action "app.intent.SYNC" run the sync in-process, while the same item with the action
     * "app.intent.PUSH" goes to JobIntentService.
     */
    private static boolean shouldRunSyncTask(WorkItem workItem) {
        return WorkerFactory.getInstance().isActivityVisible()
                && workItem.getWork() != null
                && BundleUtils.extractSdkUserId(workItem.getWork().getExtras()) != null
                && workItem.getWork().getAction() != null
                && workItem.getWork().getAction().endsWith("SYNC");
    }

    /**
     * Runs the UserSyncWorker on the AsyncTask thread pool for the user's SdkContext. When the
     * worker reports true, it starts the regular user sync work for that user.
     */
    private static void startSyncTask(WorkItem workItem, final Context context) {
        final String sdkUserId = BundleUtils.extractSdkUserId(workItem.getWork().getExtras());
        UserSyncWorker userSyncWorker = getInstance().createUserSyncWorker(SdkContext.getInstance(sdkUserId));
        new UserSyncTask(userSyncWorker,
                new WorkerTask.OnWorkCompletedListener() {
                    @Override
                    public void onWorkCompleted(Boolean status) {
                        if (status && sdkUserId != null) {
                            SdkServiceLauncher.startUserSyncWork(context, sdkUserId);
                        }

                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Logged as soon as the task is submitted, not when it finishes.
        Log.d(TAG, "Running sync task");
    }

    /**
     * Only file transfer, avatar transfer and crypto ids trigger anything. Other ids and a null
     * sdkContext are ignored. WorkQueue.scheduleWork calls this for job markers.
     */
    public void scheduleJob(Context context, int jobId, SdkContext sdkContext) {
        if (sdkContext == null) {
            return;
        }
        switch (jobId) {
            case JobSchedulerConstants.ID_FILE_TRANSFER_SERVICE :
                SdkServiceLauncher.startAttachmentTransferIntent(context, sdkContext.getUserId());
                break;
            case JobSchedulerConstants.ID_AVATAR_TRANSFER_SERVICE :
                SdkServiceLauncher.startAvatarTransferIntent(context, sdkContext.getUserId());
                break;
            case JobSchedulerConstants.ID_CRYPTO_SERVICE :
                JobServiceScheduler.scheduleCryptoJob(context, sdkContext.getUserId());
                break;
        }
    }

    public static WorkItem createBasicSdkWorkItem(Context context, String userId, int jobId, String actionName) {
        return createWorkItem(context, jobId, createWork(userId, actionName));
    }
}
