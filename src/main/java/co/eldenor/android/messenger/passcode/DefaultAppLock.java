/*
 * Implements the per-user lock on top of AbstractAppLock: passcode storage and counters go through
 * PasscodePrefs and PasscodeOperations, and the activity lifecycle callbacks decide when to show
 * the unlock screen. onActivityPaused records when the app was last left and onActivityResumed
 * compares the time away with the lock timeout, so neither acts until enable has registered them.
 * mLostFocusDate and mAllowNextActivity are in-memory state shared by those callbacks with
 * forcePasswordLock, resetLostFocusDate and allowNextActivity; a new instance starts with a null
 * date, so its first checked resume asks for the passcode.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.android.sdk.prefs.PasscodePrefs;

import java.util.Date;

/**
 * The app lock used by AppLockManager. The passcode is kept as a salted SHA-256 hash in
 * PasscodePrefs. When an activity resumes after the app was left for longer than the lock
 * timeout (in seconds), PasscodeUnlockActivity is shown. Too many wrong entries lock the keyboard
 * for DEFAULT_APPLOCK_TIMEOUT seconds.
 */
class DefaultAppLock extends AbstractAppLock {
    private static final String TAG = DefaultAppLock.class.getName();

    /**
     * When the app last lost focus; null means the passcode must be asked on the next resume.
     */
    private Date mLostFocusDate;
    /**
     * A one-shot pass consumed by the next resume that is not exempt.
     */
    private boolean mAllowNextActivity;
    /**
     * Keeps register and unregister paired so the callbacks are never registered twice.
     */
    private boolean mEnabled;

    DefaultAppLock(String userId) {
        super(userId);
    }

    @Override
    public void enable() {
        if (!mEnabled) {
            MainApplication.getAppContext().registerActivityLifecycleCallbacks(this);
            mEnabled = true;
        }
    }

    @Override
    public void disable() {
        if (mEnabled) {
            MainApplication.getAppContext().unregisterActivityLifecycleCallbacks(this);
            mEnabled = false;
        }
    }

    /**
     * A null password removes the stored passcode. A hashed one is stored as given.
     */
    @Override
    public boolean setPassword(String password, boolean isHashedPasscode) {
        PasscodePrefs prefs = PasscodePrefs.getInstance();
        if (password == null) {
            // No password clears the user's passcode prefs and always reports success.
            prefs.clear(getUserId());
            return true;
        }
        if (isHashedPasscode) {
            // The salt already stored is kept, so a hash given here verifies only if it was made
            // with that salt.
            return prefs.setPasscodeHash(getUserId(), password);
        }
        // A fresh salt is made on every change; && skips writing the hash when storing the salt
        // fails.
        String salt = CryptoSupport.getRandomSalt();
        return prefs.setPasscodeSalt(getUserId(), salt)
                && prefs.setPasscodeHash(getUserId(), CryptoSupport.sha256(salt + password));
    }

    @Override
    public boolean verifyPassword(String input) {
        PasscodePrefs prefs = PasscodePrefs.getInstance();
        String hash = prefs.getPasscodeHash(getUserId());
        // With no stored hash every input fails, including when no passcode was ever set.
        if (hash == null || input == null) {
            return false;
        }
        String salt = prefs.getPasscodeSalt(getUserId());
        // A missing salt counts as empty, so the stored hash is then compared with the hash of the
        // input alone.
        return hash.equals(CryptoSupport.sha256((salt == null ? "" : salt) + input));
    }

    @Override
    public boolean setPasswordAsNumeric(boolean numeric) {
        return PasscodeOperations.setPasscodeNumeric(getUserId(), numeric);
    }

    @Override
    public boolean isPasswordNumeric() {
        return PasscodeOperations.isPasscodeNumeric(getUserId());
    }

    /**
     * The interval is also the lock timeout from now on.
     */
    @Override
    public boolean setPasswordInterval(int interval) {
        // The in-memory timeout changes even if persisting the interval fails.
        setPasscodeLockTimeout(interval);
        return PasscodeOperations.setPasscodeInterval(getUserId(), interval);
    }

    @Override
    public int getPasswordInterval() {
        return PasscodeOperations.getPasscodeInterval(getUserId());
    }

    @Override
    public boolean setPasswordLength(int length) {
        return PasscodeOperations.setPasscodeLength(getUserId(), length);
    }

    @Override
    public int getPasswordLength() {
        return PasscodeOperations.getPasscodeLength(getUserId());
    }

    @Override
    public void resetPasscodeAttempts() {
        PasscodePrefs.getInstance().resetPasscodeAttempts(getUserId());
    }

    @Override
    public boolean setPasscodeAttempts(int attempts) {
        return PasscodePrefs.getInstance().setPasscodeAttempts(getUserId(), attempts);
    }

    @Override
    public int getPasscodeAttempts() {
        return PasscodePrefs.getInstance().getPasscodeAttempts(getUserId());
    }

    @Override
    public void incrementPasscodeAttempts() {
        PasscodePrefs.getInstance().incrementPasscodeAttempts(getUserId());
    }

    @Override
    public int getAttemptsLeft() {
        return PasscodePrefs.getInstance().getAttemptsLeft(getUserId());
    }

    @Override
    public void forcePasswordLock() {
        // A null date makes mustShowUnlockScreen true, and dropping the pass stops it from
        // skipping that check.
        mLostFocusDate = null;
        mAllowNextActivity = false;
    }

    @Override
    public boolean canUnlockApp() {
        // False while the keyboard lockout after too many wrong entries is still counting down.
        return secondsBeforeAppUnlock() == 0;
    }

    @Override
    public boolean setApplockTime(Date time) {
        return PasscodePrefs.getInstance().setApplockTime(getUserId(), time);
    }

    @Override
    public Date getApplockTime() {
        return PasscodePrefs.getInstance().getAppLockTime(getUserId());
    }

    /**
     * Marks the app as unlocked now.
     */
    @Override
    public void resetLostFocusDate() {
        // Also used by AppLockManager on a fresh login.
        mLostFocusDate = new Date();
    }

    @Override
    public boolean isPasswordLocked() {
        return PasscodeOperations.isPasscodeEnabled(getUserId());
    }

    /**
     * Marks the unlock as pending until PasscodeUnlockActivity accepts the passcode.
     */
    @Override
    public void launchAppLockActivity(Activity activity) {
        // The pending flag keeps onActivityPaused from recording focus loss while the unlock
        // screen covers the app.
        MainApplication.setUnlockPending(true);
        activity.startActivity(createUnlockIntent(activity, false));
    }

    /**
     * Used to confirm the passcode before a sensitive action; Back returns to the app with
     * RESULT_CANCELED.
     */
    @Override
    public void launchAppLockActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(createUnlockIntent(activity, true), requestCode);
    }

    /**
     * Counts down only while every attempt is used up and a lock time is stored.
     */
    @Override
    public int secondsBeforeAppUnlock() {
        // For a lock time stored 20 seconds ago this returns DEFAULT_APPLOCK_TIMEOUT minus 20, and
        // never less than 0.
        Date lockTime = getApplockTime();
        if (getAttemptsLeft() > 0 || lockTime == null) {
            return 0;
        }
        // Integer division drops partial seconds.
        long elapsedSeconds = (System.currentTimeMillis() - lockTime.getTime()) / 1000;
        return (int) Math.max(0, DEFAULT_APPLOCK_TIMEOUT - elapsedSeconds);
    }

    @Override
    public void allowNextActivity() {
        mAllowNextActivity = true;
    }

    @Override
    public void clearAllowNextActivity() {
        mAllowNextActivity = false;
    }

    private Intent createUnlockIntent(Activity activity, boolean returnToApp) {
        Intent intent = new Intent(activity, PasscodeUnlockActivity.class);
        // Starting the lock screen must not let the activity after it skip the check.
        intent.putExtra(BaseToolbarActivity.EXTRA_APP_MAY_BE_LOCKED, true);
        // Tells the unlock screen whether it was opened for a result or as a lock.
        intent.putExtra(AbstractPasscodeKeyboardActivity.EXTRA_RETURN_TO_APP, returnToApp);
        return intent;
    }

    /**
     * True when the app was away longer than the timeout, or a lock was forced.
     */
    private boolean mustShowUnlockScreen() {
        if (!isPasswordLocked()) {
            return false;
        }
        if (mLostFocusDate == null) {
            return true;
        }
        long awaySeconds = (System.currentTimeMillis() - mLostFocusDate.getTime()) / 1000;
        // Whole seconds only: with a 60 second timeout, 59.9 seconds away counts as 59 and does
        // not lock, while 60 seconds does.
        return awaySeconds >= getPasscodeLockTimeout();
    }

    /**
     * Only the active user's lock watches the screens; the unlock screen itself is never locked.
     */
    private boolean isExempt(Activity activity) {
        SdkContext activeUserContext = MainApplication.getActiveUserContext();
        // With no active user every activity is exempt; isDisabledActivity comes from
        // AbstractAppLock.
        return activeUserContext == null || !getUserId().equals(activeUserContext.getUserId())
                || activity instanceof PasscodeUnlockActivity
                || isDisabledActivity(activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isExempt(activity)) {
            return;
        }
        // The pass is read and cleared before the check, so it covers exactly one resume even when
        // no lock would have been needed.
        boolean allowed = mAllowNextActivity;
        mAllowNextActivity = false;
        boolean mustLock = !allowed && mustShowUnlockScreen();
        // An extended timeout applies to one check only.
        setPasscodeLockTimeout(getPasswordInterval());
        if (mustLock) {
            Log.d(TAG, "Showing passcode unlock screen for " + activity.getClass().getSimpleName());
            // PasscodeUnlockActivity is exempt, so its own resume does not start the screen again.
            launchAppLockActivity(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The unlock screen itself does not count as the app being used.
        if (!isExempt(activity) && !MainApplication.isUnlockPending()) {
            // Exempt activities, including those seen while another user is active, never update
            // this lock's date.
            mLostFocusDate = new Date();
        }
    }

    /**
     * Only resume and pause affect the lock; the other callbacks are empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
