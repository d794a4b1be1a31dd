package co.eldenor.android.sdk.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.tasks.WorkerTask;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.android.sdk.worker.JobServiceScheduler;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 Scheduling Service for executing Crypto work.
 */
public class CryptoWorkerJobService extends JobService {
    private final static String TAG = CryptoWorkerJobService.class.getSimpleName();

    private WorkerTask mWorkerTask;
    private SdkContext mSdkContext;

    /**
     * Only jobs with this id produce a worker; any other id starts no work yet still reports the
     * job as running.
     */
    public static int CRYPTO_ID = 1;

    /**
     * Starts specific worker job given by the {@code jobParameters}
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "Starting Job - " + jobParameters.getJobId());

        // Obtain the user's SdkContext so the service is ready to execute
        final String userId = jobParameters.getExtras().getString("sdk_user_id");
        if (userId != null) {
            mSdkContext = SdkContext.getInstance(userId);

            // Gets the worker to be executed, and runs task with the worker.
            final BaseWorker worker = getWorkerJob(jobParameters);
            if (worker != null) {
                startWork(jobParameters, worker);
            }
        } else {
            return false;
        }

        // Returning true means the job stays active until jobFinished is called. For an unknown
        // job id that never happens, and the system stops the job on its own.
        return true;
    }

    /**
     * Stops the running job.
     */
    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Log.d(TAG, "Stop Job = " + jobParameters.getJobId());
        stopJob();
        return true;
    }

    private void startWork(final JobParameters jobParameters, final BaseWorker worker) {
        mWorkerTask = new WorkerTask(worker, (needsRescheduling) -> {
            // The job is finished without asking the system to reschedule; further work is queued
            // explicitly below instead.
            jobFinished(jobParameters, false);

            // If there is more work to be done then re-schedule this work
            if (needsRescheduling) {
                // mSdkContext is read when the task completes, so it must not change while the
                // task is running.
                JobServiceScheduler.scheduleCryptoJob(CryptoWorkerJobService.this,
                        mSdkContext.getUserId(), true);
            }

            Log.d(TAG, "Job finished - work needs rescheduling "+
                    String.valueOf(needsRescheduling)) ;
        });
        // The thread pool lets this job run alongside other AsyncTasks instead of queueing behind
        // them on the serial executor.
        mWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Obtains the work job to be set for a worker.
     */
    private BaseWorker getWorkerJob(final JobParameters jobParameters) {
        if (CRYPTO_ID == jobParameters.getJobId()) {
            return getCryptoWork();
        }
        return null;
    }

    /**
     * Stops the specific job.
     */
    private void stopJob() {
        if (mWorkerTask != null) {
            // The worker is asked to stop first, and then the task is cancelled without
            // interrupting its thread.
            mWorkerTask.cancelWork();
            mWorkerTask.cancel(false);
        }
    }

    private BaseWorker getCryptoWork() {
        return WorkerFactory.getInstance().createCryptoWorker(mSdkContext, false);
    }
}
