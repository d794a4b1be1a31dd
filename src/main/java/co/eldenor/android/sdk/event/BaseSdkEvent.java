/*
 * Root of the SDK event types. It tags each event with the SDK user it belongs to and a status
 * code from the constants below, plus step counts for progress reports.
 */
package co.eldenor.android.sdk.event;

public abstract class BaseSdkEvent {
    public static final int STATUS_UNSPECIFIED = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_PROGRESS = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_FAILED = 4;

    public BaseSdkEvent(String sdkUserId) {
        mSdkUserId = sdkUserId;
        mStatus = STATUS_UNSPECIFIED;
    }

    public BaseSdkEvent(String sdkUserId, int status) {
        mSdkUserId = sdkUserId;
        mStatus = status;
    }

    /**
     * Forces the status to STATUS_PROGRESS, so for example (id, 3, 10) reports 3 of 10 steps done.
     * The other constructors leave both counts at 0.
     */
    public BaseSdkEvent(String sdkUserId, int progCurrent, int progTotal) {
        mSdkUserId = sdkUserId;
        mStatus = STATUS_PROGRESS;
        mStepsDone = progCurrent;
        mStepsTotal = progTotal;
    }

    public String getSdkUserId() {
        return mSdkUserId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getStepsTotal() {
        return mStepsTotal;
    }

    public int getStepsDone() {
        return mStepsDone;
    }

    private final String mSdkUserId;
    private final int mStatus;
    private int mStepsDone;
    private int mStepsTotal;
}
