/*
 * Logs a user out in several steps: it ends the user's calls, logs the SDK context out with a
 * reason code, turns off the passcode lock, clears notifications and picks a new active context.
 * The work sits in the static doLogoutOperation, so it can run directly as well as from the
 * background step of the operation.
 */
package co.eldenor.android.messenger.operation;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.List;

public final class UserLogoutOperation extends BaseOperation<Void> {
    private static final String TAG = UserLogoutOperation.class.getName();
    private final SdkContext mSdkContext;
    private final int mReason;
    private UserLogoutOperation(MainApplication context, SdkContext sdkContext, int reason,
                                OperationCallback callback) {
        super(context, callback);
        mSdkContext = sdkContext;
        mReason = reason;
    }

    public static UserLogoutOperation execute(MainApplication context, SdkContext sdkContext, int reason,
                                              OperationCallback callback) {
        UserLogoutOperation task = new UserLogoutOperation(context, sdkContext, reason, callback);
        task.execute();
        return task;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            // Any failure, including the RuntimeException for a null context, is logged and
            // recorded with setException. The callback result is null either way.
            doLogoutOperation(mContext, mSdkContext, mReason);
            return null;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to log out user", e);
            setException(e);
            return null;
        }
    }

    public static void doLogoutOperation(Context context, SdkContext sdkContext, int reason) {
        if (sdkContext == null) {
            throw new RuntimeException("Cannot logout user because sdkContext is null");
        }
        // Calls are ended before logout, so they are torn down while the context is still signed
        // in.
        SdkServiceLauncher.endAllCalls(context, sdkContext);
        sdkContext.logout(reason);
        AppLockManager appLockManager = AppLockManager.getInstance(sdkContext.getUserId());
        if (appLockManager.isAppLockFeatureEnabled()) {
            appLockManager.disablePasscode();
        }

        //Clear Notification
        NotifyServiceLauncher.cancelAllNotificationsImmediately(context);

        List<SdkContext> allContexts = SdkContext.getAllInstances();

        // The first instance in SdkContext.getAllInstances() becomes the active context, or null
        // when that list is null or empty.
        MainApplication.setActiveUserContext(CollectionUtils.isNotEmpty(allContexts) ? allContexts.get(0) : null);
    }
}
