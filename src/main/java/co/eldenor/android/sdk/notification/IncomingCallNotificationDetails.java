/*
 * Call details that carry a missed-call timer: when the timer completes without having been
 * stopped, it starts a missed-call task for the SDK user found in the constructor's bundle.
 * startObserver begins the countdown and stopTimeout ends it for good.
 */
package co.eldenor.android.sdk.notification;

import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.ObserveOperation;
import co.eldenor.android.sdk.tasks.NotifyMissedCallTask;
import co.eldenor.android.sdk.util.BundleUtils;

public class IncomingCallNotificationDetails extends ConferenceCallNotificationDetails {

    private boolean mStopTimeout;
    private ObserveOperation mObserveOperation;
    private static String TAG = IncomingCallNotificationDetails.class.getSimpleName();

    public IncomingCallNotificationDetails( Bundle extras ) {
        super(extras);
        mObserveOperation = new ObserveOperation("TIMER", 25, 0,
                new ObserveOperation.ObserveCallBack() {
                    @Override
                    public void onCompletion() {
                        // Set by stopTimeout, this guard keeps a completion that races with a stop
                        // from reporting the call as missed.
                        if( mStopTimeout ) {
                            return;
                        }
                        Log.d(TAG, "call timed out");
                        String sdkUserId = BundleUtils.extractSdkUserId( extras );
                        // Without an SDK user id in the original extras, the timeout is only
                        // logged.
                        if( sdkUserId != null ) {
                            NotifyMissedCallTask task = new NotifyMissedCallTask(sdkUserId);
                            task.execute(toBundle());
                        }
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNext(Long val) {
                    }
                });
    }

    public ObserveOperation getObserveOperation() {
        return mObserveOperation;
    }

    public void startObserver() {
        mObserveOperation.startObserver();
    }

    /**
     * One-shot: the operation is reset and dropped, so later calls do nothing, and startObserver
     * must not follow it since the field is then null.
     */
    public void stopTimeout() {
        if( mObserveOperation != null ) {
            Log.d(TAG, "stop timed out");
            mStopTimeout = true;
            mObserveOperation.reset();
            mObserveOperation = null;
        }
    }
}
