/*
 * Static helpers read and write per-user passcode settings kept in the PasscodePrefs singleton. A
 * user has a passcode enabled when a non-blank hash is stored for them. Each setter passes the
 * value to the prefs. Only when the prefs report a change does it call
 * ManagementOperations.updatePolicies, and it returns that same flag.
 */
package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.prefs.PasscodePrefs;
import co.eldenor.android.sdk.util.StringUtils;

/**
 * Provide operations on passcode
 */
public class PasscodeOperations extends BaseOperations {

    private static final String TAG = PasscodeOperations.class.getName();

    //========================================================
    // Public Static Constants
    //========================================================

    public static final int MIN_PASSCODE_LENGTH = 4;
    /**
     * Shared limits and defaults for callers to use; the methods in this class never read any of
     * these constants or check values against them.
     */
    public static final int MAX_PASSCODE_LENGTH = 10;
    public static final int MAX_PASSCODE_ATTEMPTS = 10;
    public static final int DEFAULT_PASSCODE_LENGTH = 4;
    public static final int DEFAULT_PASSCODE_INTERVAL = 120;

    //========================================================
    // Static Functions
    //========================================================

    public static boolean isPasscodeEnabled(String userId) {
        // Whether a passcode exists is judged from the stored hash alone: a hash that
        // StringUtils.isBlank rejects counts as disabled.
        return !StringUtils.isBlank(PasscodePrefs.getInstance().getPasscodeHash(userId));
    }

    public static int getPasscodeLength(String userId) {
        return PasscodePrefs.getInstance().getPasscodeLength(userId);
    }

    public static boolean setPasscodeLength(String userId, int length) {
        // The flag from the prefs both decides whether policies are refreshed and is returned, so
        // storing a length equal to the current one triggers no policy update.
        boolean lengthChanged = PasscodePrefs.getInstance().setPasscodeLength(userId, length);
        if (lengthChanged) ManagementOperations.updatePolicies();
        return lengthChanged;
    }

    public static int getPasscodeInterval(String userId) {
        return PasscodePrefs.getInstance().getPasscodeInterval(userId);
    }

    public static boolean setPasscodeInterval(String userId, int interval) {
        // Same pattern as the length setter: a policy refresh only happens when the prefs report
        // that the interval changed.
        boolean intervalChanged = PasscodePrefs.getInstance().setPasscodeInterval(userId, interval);
        if (intervalChanged) ManagementOperations.updatePolicies();
        return intervalChanged;
    }

    public static boolean isPasscodeNumeric(String userId) {
        return PasscodePrefs.getInstance().isPasscodeNumeric(userId);
    }

    public static boolean setPasscodeNumeric(String userId, boolean numericCodeRequired) {
        // The numeric requirement follows the same change-then-refresh rule, so the caller learns
        // from the return value whether policies were refreshed.
        boolean numericRequiredChanged =
                PasscodePrefs.getInstance().setPasscodeNumeric(userId, numericCodeRequired);
        if (numericRequiredChanged) ManagementOperations.updatePolicies();
        return numericRequiredChanged;
    }
}
