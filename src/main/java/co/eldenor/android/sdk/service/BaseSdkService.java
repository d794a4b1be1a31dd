package co.eldenor.android.sdk.service;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.locks.AccountWipeSemaphore;
import co.eldenor.android.sdk.util.BundleUtils;

/**
 * Base class for any services which requires a valid SdkContext and will perform write operations
 * Using this base class provides acquiring/releasing permit for syncs
 */
public abstract class BaseSdkService extends JobIntentService {

    /**
     * Abstract method for inheriting subclasses to implement. Prior to calling this method,
     * this class will ensure this service is run in its own thread of execution, and that this
     * service will have an acquired {@link AccountWipeSemaphore} permit to perform the required
     * service. Then after this method completes, this class will ensure any more required work
     * is scheduled.
     */
    public abstract void onHandleServiceWork(Intent intent, SdkContext context);

    /**
     * Abstract method for inheriting subclasses to implement.
     *
     * <p>Implementing subclasses should determine if any more work should be executed and if so,
     * perform that scheduling action.
     */
    public abstract void scheduleMoreWork();

    @Override
    public void onHandleWork(final Intent intent) {
        // Only continue if an intent was provided
        if (intent == null)
            return;

        // An intent without "sdk_user_id" throws a NullPointerException here. The "base" value
        // runs the work with a null context and takes no permit.
        if(intent.getStringExtra("sdk_user_id")
                .equals("base")) {
            try {
                this.onHandleServiceWork(intent, null);
            } catch (Exception ex) {
                // Indicate an error has occurred, but allow transactions to be scheduled if
                // necessary
                Log.e(getClassTag(), getExceptionMessage(), ex);
            }
        } else {
            // Perform the work with the provided configuration
            final SdkContext sdkContext = BundleUtils.extractSdkContext(intent.getExtras());
            if (sdkContext != null) {
                try {
                    // Acquire a permit from the account wipe semaphore
                    if (this.acquirePermit()) {
                        AccountWipeSemaphore.getInstance().acquireOne();
                    }

                    // Pass off to inherited classes to perform the work
                    onHandleServiceWork(intent, sdkContext);
                } catch (Exception ex) {
                    // Indicate an error has occurred, but allow transactions to be scheduled if
                    // necessary
                    Log.e(getClassTag(), getExceptionMessage(), ex);
                } finally {
                    // Release the permit acquired from the account wipe semaphore
                    if (this.acquirePermit()) {
                        AccountWipeSemaphore.getInstance().releaseOne();
                    }
                }
            }
        }

        // If there is more work to be scheduled then perform so
        try {
            scheduleMoreWork();
        } catch (Exception ex) {
            Log.e(getClassTag(), getExceptionMessage(), ex);
        }
    }

    public String getClassTag() {
        return this.getClass().getSimpleName();
    }

    public String getExceptionMessage() {
        return "error during execution of "+this.getClass().getSimpleName()+".onHandleServiceWork(intent)";
    }

    /**
     * Subclasses override this to return false when they must run without blocking account wipes.
     */
    public boolean acquirePermit() { return true; }
}
