/*
 * Base type for the SDK's workers: each instance gets its own WorkQueue when it is built, a stop
 * flag that cancel sets, and a scheduling flag that callers set and read, while subclasses put
 * their work in doWork.
 */
package co.eldenor.android.sdk.worker;

import co.eldenor.android.sdk.context.SdkContext;

public abstract class BaseWorker {


    /**
     * Starts false and changes only through setNeedsScheduling.
     */
    private boolean needsScheduling;
    private WorkQueue queue;

    /**
     * Once cancel sets this, nothing here clears it, so isStopped stays true for the rest of the
     * instance's life.
     */
    private boolean stopped;

    public BaseWorker() {
        this.queue = new WorkQueue();
    }

    public WorkQueue getQueue() {
        return queue;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void cancel() {
        this.stopped = true;
    }

    public boolean needsScheduling() {
        return needsScheduling;
    }

    public void setNeedsScheduling(boolean needsScheduling) {
        this.needsScheduling = needsScheduling;
    }

    public abstract void doWork();

    public SdkContext getSdkContext() {
        return null;
    }
}
