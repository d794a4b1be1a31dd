/*
 * Collects pending background work grouped by job id, keeping insertion order, so it can be handed
 * to WorkerFactory in one pass. An entry with an empty list marks a job to start without items,
 * and a non-empty list holds the items to deliver. scheduleWork walks the entries in order: marker
 * jobs go to WorkerFactory.getInstance().scheduleJob and each item goes to
 * WorkerFactory.scheduleWork. add merges another queue using the same rules, and clearWork drops
 * everything.
 */
package co.eldenor.android.sdk.worker;

import android.content.Context;
import android.content.Intent;

import co.eldenor.android.sdk.context.SdkContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkQueue {

    /**
     * Stays null until the first enqueue, and every method checks for null before using it.
     */
    private Map<Integer, List<WorkItem>> queue;

    /**
     * Picks the job's items whose intent action ends with the given suffix, so "SYNC" matches
     * "app.intent.SYNC". It returns an empty list when the queue or the job is absent, but null
     * when the job exists and no item matches, so callers must handle both.
     */
    public List<WorkItem> getWork(int jobId, String action) {
        List<WorkItem> items = null;
        if (queue == null) {
            return Collections.emptyList();
        }
        List<WorkItem> workItems = queue.get(jobId);
        if (workItems == null) {
            return Collections.emptyList();
        }
        for (WorkItem workItem : workItems) {
            Intent work = workItem.getWork();
            if (work != null && work.getAction().endsWith(action)) {
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.add(workItem);
            }
        }
        return items;
    }

    /**
     * Matches the item by equals. When the job's list becomes empty it removes the job key, so
     * hasWork then returns false.
     */
    public boolean removeWork(WorkItem workItem) {
        if (queue == null) {
            return false;
        }
        List<WorkItem> items = queue.get(workItem.getJobId());
        if (items == null) {
            return false;
        } else {
            if (items.remove(workItem)) {
                if (items.isEmpty()) {
                    queue.remove(workItem.getJobId());
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Also returns true for jobs queued through enqueueJob, whose list is empty.
     */
    public boolean hasWork(int jobId) {
        if (queue == null) {
            return false;
        }
        return queue.get(jobId) != null;
    }

    public void scheduleWork(Context context, SdkContext sdkContext) {
        if (queue == null || context == null) {
            return;
        }
        for (Map.Entry<Integer, List<WorkItem>> entry : queue.entrySet()) {
            if (entry.getValue().isEmpty()) {
                WorkerFactory.getInstance().scheduleJob(context, entry.getKey(), sdkContext);
            } else {
                for (WorkItem workItem : entry.getValue()) {
                    WorkerFactory.scheduleWork(context, workItem);
                }
            }
        }
    }

    public void enqueueWork(WorkItem workItem) {
        if (queue == null) {
            queue = new LinkedHashMap<>();
        }
        List<WorkItem> workItems = queue.get(workItem.getJobId());
        // A job queued by enqueueJob holds an immutable empty list, and adding to it would throw.
        // That list is replaced with a fresh ArrayList first.
        if (workItems == null || workItems.isEmpty()) {
            workItems = new ArrayList<>();
            queue.put(workItem.getJobId(), workItems);
        }
        workItems.add(workItem);
    }

    public void enqueueJob(int jobId) {
        if (queue == null) {
            queue = new LinkedHashMap<>();
        }
        if (this.queue.get(jobId) == null) {
            // The immutable empty list is only the marker for a job without items. A job that
            // already has items keeps them.
            this.queue.put(jobId, Collections.<WorkItem>emptyList());
        }
    }

    /**
     * Returns the removed list, or null when the job was not queued.
     */
    public List<WorkItem> dequeueJob(int jobId) {
        if (queue == null) {
            queue = new LinkedHashMap<>();
        }
        return this.queue.remove(jobId);
    }

    /**
     * Replays the other queue through enqueueJob and enqueueWork so the marker and item rules
     * still hold. The same WorkItem instances end up in both queues.
     */
    public void add(WorkQueue workQueue) {
        if (workQueue == null || workQueue.queue == null) {
            return;
        }
        for (Map.Entry<Integer, List<WorkItem>> entry : workQueue.queue.entrySet()) {
            if (entry.getValue().isEmpty()) {
                enqueueJob(entry.getKey());
            } else {
                for (WorkItem workItem : entry.getValue()) {
                    enqueueWork(workItem);
                }
            }
        }
    }

    public void clearWork() {
        if (queue != null) {
            queue = null;
        }
    }
}
