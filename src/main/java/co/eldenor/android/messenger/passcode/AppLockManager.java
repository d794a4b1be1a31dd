/*
 * Keeps one manager per user id for the whole process, each owning a single DefaultAppLock, and
 * forwards enabling, disabling and timeout changes to it. Every switch-on goes through
 * enablePasscodeIfSet, which does nothing for a user without a stored passcode.
 */
package co.eldenor.android.messenger.passcode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one app lock per user. The lock watches activity lifecycle events while enabled, which
 * happens only when the user has a passcode.
 */
public class AppLockManager {

    /**
     * Guarded by synchronizing on the map itself; no entry is ever removed, so a user's manager
     * and lock last for the life of the process.
     */
    private static final Map<String, AppLockManager> INSTANCES = new HashMap<>();

    private final String mUserId;
    private final AbstractAppLock mCurrentAppLock;

    private AppLockManager(String userId) {
        mUserId = userId;
        // The lock is fixed for the manager's lifetime.
        mCurrentAppLock = new DefaultAppLock(userId);
    }

    /**
     * One manager per user id, created on first use.
     */
    public static AppLockManager getInstance(String userId) {
        synchronized (INSTANCES) {
            AppLockManager manager = INSTANCES.get(userId);
            if (manager == null) {
                manager = new AppLockManager(userId);
                INSTANCES.put(userId, manager);
            }
            return manager;
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public AbstractAppLock getCurrentAppLock() {
        return mCurrentAppLock;
    }

    /**
     * The feature is on while a passcode is stored for the user.
     */
    public boolean isAppLockFeatureEnabled() {
        return mCurrentAppLock.isPasswordLocked();
    }

    /**
     * Starts watching activities when the user has a passcode. With justUnlocked true (a fresh
     * login) the app counts as unlocked now; otherwise the passcode is asked on the next resume.
     */
    public void enablePasscodeIfSet(boolean justUnlocked) {
        if (!isAppLockFeatureEnabled()) {
            return;
        }
        if (justUnlocked) {
            // The lock state is set before enable so the first resume check already sees it.
            mCurrentAppLock.resetLostFocusDate();
        } else {
            mCurrentAppLock.forcePasswordLock();
        }
        mCurrentAppLock.enable();
    }

    public void disablePasscode() {
        mCurrentAppLock.disable();
    }

    /**
     * Allows a longer absence once, for trips to another app such as the camera or a picker.
     */
    public void setExtendedTimeout() {
        // Only ever raises the timeout; a current timeout at or above the extended one is left
        // unchanged, and DefaultAppLock resets it to the stored interval after one resume check.
        if (mCurrentAppLock.getPasscodeLockTimeout() < AbstractAppLock.EXTENDED_PASSCODE_TIMEOUT) {
            mCurrentAppLock.setPasscodeLockTimeout(AbstractAppLock.EXTENDED_PASSCODE_TIMEOUT);
        }
    }
}
