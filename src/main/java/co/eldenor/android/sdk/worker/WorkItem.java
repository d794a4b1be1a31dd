/*
 * Holds a job id, a target component and a work intent in final fields set once by the
 * constructor, and returns them through plain getters.
 */
package co.eldenor.android.sdk.worker;

import android.content.ComponentName;
import android.content.Intent;

public class WorkItem {
    private final int mJobId;
    private final ComponentName mComponent;
    private final Intent mWork;

    public WorkItem(int jobId, ComponentName component, Intent work) {
        mJobId = jobId;
        mComponent = component;
        mWork = work;
    }

    public int getJobId() {
        return mJobId;
    }

    public Intent getWork() {
        return mWork;
    }

    public ComponentName getComponent() {
        return mComponent;
    }
}
