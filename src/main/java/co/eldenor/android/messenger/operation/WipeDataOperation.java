/*
 * Wipes stored data for one SDK user id, keys included when asked, then clears notifications and
 * that user's passcode lock. The user being wiped may differ from the active user. The active
 * context is passed to the wipe and is reset only when its user id matches.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;

public final class WipeDataOperation extends BaseOperation<Void> {

    private static final String TAG = WipeDataOperation.class.getName();
    private String mSdkUserId;
    private boolean mWipeKeys;

    private WipeDataOperation(MainApplication context, String sdkUserId, boolean wipekeys, OperationCallback callback) {
        super(context, callback);
        mSdkUserId = sdkUserId;
        mWipeKeys = wipekeys;
    }

    public static WipeDataOperation execute(MainApplication context, String sdkUserId, boolean wipekeys, OperationCallback callback) {
        WipeDataOperation task = new WipeDataOperation(context, sdkUserId, wipekeys, callback);
        task.execute();
        return task;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            SdkContext activeContext = MainApplication.getActiveUserContext();
            SdkContext.wipeUserData(activeContext, mSdkUserId, mWipeKeys);
            if (SdkContext.isSdkUserIdMatch(activeContext, mSdkUserId)) {
                // The active context is cleared only when the wiped user is the active one; wiping
                // another user leaves it in place.
                MainApplication.setActiveUserContext(null);
            }

            NotifyServiceLauncher.cancelAllNotificationsImmediately(mContext);
            AppLockManager appLockManager = AppLockManager.getInstance(mSdkUserId);
            if (appLockManager.isAppLockFeatureEnabled()) {
                // The stored password is cleared, with the hashed flag set, before the passcode is
                // disabled.
                appLockManager.getCurrentAppLock().setPassword(null, true);
                appLockManager.disablePasscode();
            }
            return null;
        }
        catch (Exception e) {
            // An error in any step skips the steps after it. For example, a failed wipe leaves
            // notifications and the passcode untouched, and the error is recorded for the
            // callback.
            Log.e(TAG, "Failed to wipe user data", e);
            setException(e);
            return null;
        }
    }
}
