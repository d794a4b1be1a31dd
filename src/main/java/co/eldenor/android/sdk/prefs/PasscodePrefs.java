package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.util.Date;

/**
 * Wrapper around {@link android.content.SharedPreferences} used to persist configuration options
 * required for passcode handling.
 *
 * <p/>
 * The preferences used in this wrapper are separate from {@link co.eldenor.android.sdk.prefs.SdkContextPrefs}
 * in order to keep a separation of concerns.
 *
 */
public final class PasscodePrefs {

    //region Constants for Preference Keys

    /** Passcode preference filename */
    private static final String PREF_FILE_NAME = "PasscodePrefs";

    /** Key for storage of the passcode hash */
    private static final String PASSCODE_HASH_KEY = "PasscodeHash";

    /** Key for storage of the passcode salt */
    private static final String PASSCODE_SALT_KEY = "PasscodeSalt";

    /** Key for storage of the user's passcode length policy */
    private static final String PASSCODE_LENGTH_KEY = "PasscodeLength";

    /** Key for storage of the user's passcode timeout policy */
    private static final String PASSCODE_INTERVAL_KEY = "PasscodeInterval";

    /** Key for storage of the user's passcode numeric policy */
    private static final String PASSCODE_TYPE_KEY = "PasscodeType";

    /** Key for storage of the user's passcode attempts counter */
    private static final String PASSCODE_ATTEMPTS_KEY = "PasscodeAttempts";

    /** Key for storage of the user's application lock date */
    private static final String APPLOCK_DATE_KEY = "ApplockDate";

    //endregion

    //region Fields

    /** A SharedPreferences instance for storage of application preferences  */
    private SharedPreferences prefs;

    /** An Editor instance for storage of application preferences */
    private SharedPreferences.Editor editor;

    /**
     * Singleton instance of the passcode preferences.
     */
    private static PasscodePrefs instance;

    //endregion

    /**
     * Static method for obtaining a singleton instance of the passcode preferences.
     *
     * @return An instance of the passcode preferences.
     */
    public static synchronized PasscodePrefs getInstance() {
        if (instance == null) {
            instance = new PasscodePrefs();
        }
        return instance;
    }

    /**
     * Clears all preferences from this object.
     */
    public void clear() {
        // Removes every key in the file for all users, not only one user's entries. apply() writes
        // asynchronously, unlike the commit() used by the setters.
        editor.clear().apply();
    }

    /**
     * Clears the passcode hash and salt for the given user.
     *
     * @param userId self user ID
     */
    public void clear(final String userId) {
        // Only the hash and salt are removed. This user's length, interval, type, attempt count
        // and lock time stay stored.
        editor.remove(userId + "." + PASSCODE_HASH_KEY).apply();
        editor.remove(userId + "." + PASSCODE_SALT_KEY).apply();
    }

    /**
     * Gets a hash of the passcode used for verification of the passcode.
     *
     * @return a passcode hash, or null if no passcode is set.
     */
    public String getPasscodeHash(final String userId) {
        // Keys are scoped by prefixing the user ID and a dot, e.g. "42.PasscodeHash", so several
        // users share one preferences file.
        return prefs.getString(userId + "." + PASSCODE_HASH_KEY, null);
    }

    /**
     * Sets a hash of the passcode used for verification of the passcode.
     *
     * @param hash string representation of the passcode hash
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeHash(final String userId, final String hash) {
        // commit() writes synchronously and returns the result. Hash and salt are saved in
        // separate commits, so one can end up stored without the other.
        return editor.putString(userId + "." + PASSCODE_HASH_KEY, hash).commit();
    }

    /**
     * Gets a salt value used when hashing the passcode.
     *
     * @return passcode salt, or null if the passcode is not set.
     */
    public String getPasscodeSalt(final String userId) {
        return prefs.getString(userId + "." + PASSCODE_SALT_KEY, null);
    }

    /**
     * Sets a salt value used when hashing the passcode.
     *
     * @param salt A string representation of a salt value for the passcode.
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeSalt(final String userId, final String salt) {
        return editor.putString(userId + "." + PASSCODE_SALT_KEY, salt).commit();
    }

    /**
     * Gets the minimum required length of the passcode.
     *
     * @return Length of the passcode, {@code 4} if not set.
     */
    public int getPasscodeLength(final String userId) {
        // The default of 4 applies whenever no length has been stored for this user.
        return prefs.getInt(userId + "." + PASSCODE_LENGTH_KEY, 4);
    }

    /**
     * Sets the minimum required length of the passcode.
     *
     * @param length Length of the passcode.
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeLength(final String userId, final int length) {
        return editor.putInt(userId + "." + PASSCODE_LENGTH_KEY, length).commit();
    }

    /**
     * Gets the timeout interval after which the passcode is requested.
     *
     * @return the interval, {@code 120} if not set.
     */
    public int getPasscodeInterval(final String userId) {
        // The default of 120 applies when nothing is stored. The unit is not fixed by this class.
        return prefs.getInt(userId + "." + PASSCODE_INTERVAL_KEY, 120);
    }

    /**
     * Sets the timeout interval after which the passcode is requested.
     *
     * @param interval the interval
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeInterval(final String userId, final int interval) {
        return editor.putInt(userId + "." + PASSCODE_INTERVAL_KEY, interval).commit();
    }

    /**
     * Gets the passcode type of "numeric" or "alphanumeric".
     *
     * @return {@code true} if the passcode is numeric; defaults to {@code true}.
     */
    public boolean isPasscodeNumeric(final String userId) {
        // A user with no stored type is treated as numeric.
        return prefs.getBoolean(userId + "." + PASSCODE_TYPE_KEY, true);
    }

    /**
     * Sets the passcode type of "numeric" or "alphanumeric".
     *
     * @param numeric flag for passcode type is Numeric
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeNumeric(final String userId, final boolean numeric) {
        return editor.putBoolean(userId + "." + PASSCODE_TYPE_KEY, numeric).commit();
    }

    //region Attempts Counter

    /**
     * Gets the current count of passcode attempts.
     *
     * @return attempts counter
     */
    public int getPasscodeAttempts(final String userId) {
        // This value counts attempts already made, starting from 0. It is not the number
        // remaining.
        return prefs.getInt(userId + "." + PASSCODE_ATTEMPTS_KEY, 0);
    }

    /**
     * Sets a new count of passcode attempts.
     *
     * @param attempts counter to save
     * @return boolean indicating success of the save operation
     */
    public boolean setPasscodeAttempts(final String userId, final int attempts) {
        return editor.putInt(userId + "." + PASSCODE_ATTEMPTS_KEY, attempts).commit();
    }

    /**
     * Increments the passcode attempt counter, stopping at {@code 10}.
     */
    public synchronized void incrementPasscodeAttempts(final String userId) {
        // This local holds attempts already made, not attempts left. The read and the write happen
        // under the instance lock, so concurrent increments through this method are not lost.
        final int attemptsLeft = getPasscodeAttempts(userId);
        // The counter caps at 10. Once it reaches 10 nothing is written, so later calls leave it
        // at 10.
        if (attemptsLeft == 10) {
            return;
        }
        setPasscodeAttempts(userId, attemptsLeft + 1);
    }

    /**
     * Resets the passcode attempts counter to {@code 0}.
     */
    public void resetPasscodeAttempts(final String userId) {
        setPasscodeAttempts(userId, 0);
    }

    /**
     * Gets the number of passcode attempts left before the maximum is reached.
     * <p/>
     * <strong>Note: </strong>This number is the maximum minus the counter.
     *
     * @return the number of passcode attempts left from its defined max.
     */
    public int getAttemptsLeft(final String userId) {
        // Example: 3 attempts made gives 10 - 3 = 7 left. max(0, ...) keeps the result at 0 if
        // setPasscodeAttempts stored a value above 10.
        return Math.max(0, 10 - getPasscodeAttempts(userId));
    }

    //endregion

    //region Application Locking Methods

    /**
     * Gets the cached app-locking timestamp.
     *
     * @return the Date representing when the application was locked, or null if not set.
     */
    public Date getAppLockTime(final String userId) {
        // 0 marks "not set", so a lock time of exactly epoch 0 reads back as null.
        final long lockDate = prefs.getLong(userId + "." + APPLOCK_DATE_KEY, 0);
        return lockDate != 0 ? new Date(lockDate) : null;
    }

    /**
     * Sets the app locking timestamp. This will overwrite the current date.
     *
     * @return true if commit succeeds
     */
    public boolean setApplockTime(final String userId, final Date date) {
        // date must be non-null. It is stored as epoch milliseconds and overwrites any earlier
        // value.
        return editor.putLong(userId + "." + APPLOCK_DATE_KEY, date.getTime()).commit();
    }

    // endregion

    private PasscodePrefs() {
        // EldeNorOrm.context() must be available before the first getInstance() call. The single
        // editor created next is reused for every write.
        prefs = EldeNorOrm.context().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

}
