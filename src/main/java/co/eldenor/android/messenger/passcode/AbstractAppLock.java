/*
 * Holds the per-user state shared by every app-lock implementation: the owning user id, the lock
 * timeout and a list of activities exempt from locking. It acts as an activity lifecycle listener,
 * and subclasses supply the locking behavior through the abstract password, attempt, timing and
 * launch methods.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.app.Application;

import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.Date;

public abstract class AbstractAppLock implements Application.ActivityLifecycleCallbacks {
    /**
     * These are default and extended timeout values offered to callers. The constructor takes its
     * timeout from the stored passcode interval instead.
     */
    public static final int DEFAULT_APPLOCK_TIMEOUT = 60;
    public static final int EXTENDED_PASSCODE_TIMEOUT = 180;
    private final String mUserId;
    private int mPasscodeLockTimeOut;
    private String[] mAppLockDisabledActivities = new String[0];

    public AbstractAppLock(String userId) {
        this.mUserId = userId;
        // The timeout is read once from the SDK for this user; after that it changes only through
        // setPasscodeLockTimeout.
        this.mPasscodeLockTimeOut = PasscodeOperations.getPasscodeInterval(mUserId);
    }

    public String getUserId() {
        return this.mUserId;
    }

    public int getPasscodeLockTimeout() {
        return this.mPasscodeLockTimeOut;
    }

    public void setPasscodeLockTimeout(int timeout) {
        this.mPasscodeLockTimeOut = timeout;
    }

    public void setDisabledActivities(String[] activities) {
        // Null is stored as an empty array, so isDisabledActivity never works on a null list.
        mAppLockDisabledActivities = activities == null ? new String[0] : activities;
    }

    public boolean isDisabledActivity(String activity) {
        // The name must exactly match a list entry, with case counted; a blank name is never
        // treated as disabled. For example, after setDisabledActivities(null),
        // isDisabledActivity("Main") returns false.
        return !StringUtils.isBlank(activity) && Arrays.asList(mAppLockDisabledActivities).contains(activity);
    }

    public abstract void enable();

    public abstract void disable();

    public abstract boolean setPassword(String password, boolean isHashedPasscode);

    public abstract boolean setPasswordAsNumeric(boolean numeric);

    public abstract boolean isPasswordNumeric();

    public abstract boolean setPasswordInterval(int interval);

    public abstract int getPasswordInterval();

    public abstract boolean setPasswordLength(int length);

    public abstract boolean verifyPassword(String input);

    public abstract int getPasswordLength();

    public abstract void resetPasscodeAttempts();

    public abstract boolean setPasscodeAttempts(int attempts);

    public abstract int getPasscodeAttempts();

    public abstract void incrementPasscodeAttempts();

    public abstract int getAttemptsLeft();

    public abstract void forcePasswordLock();

    public abstract boolean canUnlockApp();

    public abstract boolean setApplockTime(Date time);

    public abstract Date getApplockTime();

    public abstract void resetLostFocusDate();

    public abstract boolean isPasswordLocked();

    public abstract void launchAppLockActivity(Activity activity);

    public abstract void launchAppLockActivityForResult(Activity activity, int requestCode);

    public abstract int secondsBeforeAppUnlock();

    public abstract void allowNextActivity();

    public abstract void clearAllowNextActivity();
}
