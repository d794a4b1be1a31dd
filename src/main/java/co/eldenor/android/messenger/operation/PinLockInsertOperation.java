/*
 * Checks a PIN entered on the passcode unlock screen against an app lock, counting each check as
 * an attempt and telling the activity when the PIN matches. The result is TRUE only on a match. A
 * missing activity, a wrong PIN or an exception all give FALSE, and an exception is also recorded.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AbstractAppLock;
import co.eldenor.android.messenger.passcode.PasscodeUnlockActivity;

import java.lang.ref.WeakReference;

public final class PinLockInsertOperation extends BaseOperation<Boolean> {

    private static final String TAG = PinLockInsertOperation.class.getName();

    private final AbstractAppLock mAppLock;
    private final String mEntry;
    /**
     * Held weakly so the running check does not keep a finished activity alive.
     */
    private final WeakReference<PasscodeUnlockActivity> mActivity;

    private PinLockInsertOperation(MainApplication application, AbstractAppLock appLock,
                                   String entry, PasscodeUnlockActivity activity,
                                   OperationCallback callback) {
        super(application, callback);
        mAppLock = appLock;
        mEntry = entry;
        mActivity = new WeakReference<PasscodeUnlockActivity>(activity);
    }

    public static PinLockInsertOperation execute(MainApplication application,
                                                 AbstractAppLock appLock,
                                                 String entry,
                                                 PasscodeUnlockActivity activity,
                                                 OperationCallback callback) {
        final PinLockInsertOperation operation =
                new PinLockInsertOperation(application, appLock, entry, activity, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        final PasscodeUnlockActivity activity = mActivity.get();
        if (activity == null) {
            // If the activity has already been collected, the entry is dropped without counting an
            // attempt.
            return Boolean.FALSE;
        }

        // The attempt is counted before verification, so it stays counted when the PIN is wrong or
        // verifyPassword throws.
        try {
            // count this entry as a passcode attempt
            mAppLock.incrementPasscodeAttempts();

            // check the entered pin
            final boolean valid = mAppLock.verifyPassword(mEntry);

            // did the pin match?
            if (valid) {
                // The activity is told of the success, and given the app lock that matched, before
                // TRUE is returned.
                activity.handleSuccessfulPin(mAppLock);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling pin lock insert", e);
            setException(e);
        }

        return Boolean.FALSE;
    }
}
