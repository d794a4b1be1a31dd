package co.eldenor.android.sdk.worker;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import co.eldenor.android.sdk.service.CryptoWorkerJobService;

/**
 * A class that will create and manage JobService's.
 */
public class JobServiceScheduler {
    private static final String TAG = JobServiceScheduler.class.getSimpleName();

    /**
     * Cancels all background tasks for EldeNor.
     *
     * @param context Need a context to get a reference to Android's JobScheduler.
     */
    public static void cancelAllJobs(Context context) {
        // getSystemService may return null, in which case nothing is cancelled. cancelAll removes
        // every job scheduled by this app's uid, not just the crypto job.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancelAll();
            Log.d(TAG, "Cancelling all jobs");
        }
    }

    /**
     * Schedules a crypto job for the given user that runs while the device is charging.
     *
     * @param context Context passed to JobScheduler when creating the job.
     * @param userId User the job is running for.
     */
    public static void scheduleCryptoJob(Context context, String userId) {
        scheduleCryptoJob(context, userId, false);
    }

    /**
     * All crypto jobs share CRYPTO_ID, so only one can be pending at a time. Scheduling for a
     * different user without resetJob is skipped if one is already pending. The user id travels in
     * the extras under "sdk_user_id".
     */
    public static void scheduleCryptoJob(Context context, String userId, boolean resetJob) {
        PersistableBundle userIdBundle = new PersistableBundle();
        userIdBundle.putString("sdk_user_id", userId);

        ComponentName jobComponent = new ComponentName(context, CryptoWorkerJobService.class);
        JobInfo info = new JobInfo.Builder(CryptoWorkerJobService.CRYPTO_ID, jobComponent)
                .setRequiresCharging(true)
                .setExtras(userIdBundle)
                .build();
        scheduleJobService(context, info, resetJob);
    }

    /**
     * Returns true if there is a pending job for this job id.
     *
     * @param context Context to pull job scheduler from.
     * @param jobId Id to compare to.
     * @return True if there is a pending job for this job id.
     */
    private static boolean isJobServiceScheduled(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Unlike cancelAllJobs, this does not check the scheduler for null.
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules a job for a given service.
     *
     * @param context Need a context to get a reference to Android's JobScheduler
     * @param info The JobInfo that holds the info for this job.
     * @param resetJob If set to true, the job is scheduled even if it is already scheduled.
     */
    private static void scheduleJobService(Context context, JobInfo info, boolean resetJob) {
        // Scheduling the same id again replaces the pending job, so the check keeps an existing
        // job and its extras. resetJob = true forces the replacement.
        if (!resetJob && isJobServiceScheduled(context, info.getId())) {
            Log.d(TAG, "Job is already scheduled - " + info.getId());
            return;
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A failed schedule is only logged and nothing retries it.
        int result = scheduler.schedule(info);

        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Job scheduled!");
        } else {
            Log.d(TAG, "Failed to schedule job");
        }
    }
}
