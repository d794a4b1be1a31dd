/*
 * Replaces Robolectric's JobScheduler implementation so that enqueued work actually runs. Each
 * work item goes onto a single-thread executor keyed by the target service's class name. That
 * executor builds a fresh service instance for the item, attaches the application as its base
 * context and calls onHandleWork by reflection. Items for one service run in the order they were
 * enqueued, while different services run in parallel.
 */
package co.eldenor.android.messenger;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Robolectric keeps work enqueued for a JobIntentService (JobScheduler.enqueue) and never runs it.
 * This shadow runs it the way the platform does: each service's work items one after another on
 * that service's own background thread, through onHandleWork.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerRunningWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * One executor per service class, static and never shut down, so the queues outlive each test
     * within the JVM.
     */
    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        final String serviceClass = job.getService().getClassName();
        final Intent intent = work.getIntent();
        // computeIfAbsent creates the executor atomically, so concurrent enqueues for the same
        // service share one queue.
        QUEUES.computeIfAbsent(serviceClass, name -> Executors.newSingleThreadExecutor())
                .execute(() -> handleWork(serviceClass, intent));
        // Success is reported at once, before the work has run.
        return JobScheduler.RESULT_SUCCESS;
    }

    private static void handleWork(String serviceClass, Intent intent) {
        try {
            // Each item gets a new instance through the public no-argument constructor. Only
            // attachBaseContext and onHandleWork are called, never onCreate.
            JobIntentService service = (JobIntentService) Class.forName(serviceClass).getConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            // Attaching the application gives the service a working context for system services
            // and resources.
            attach.invoke(service, RuntimeEnvironment.getApplication());
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
        } catch (Throwable e) {
            System.out.println("Work for " + serviceClass + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }
}
