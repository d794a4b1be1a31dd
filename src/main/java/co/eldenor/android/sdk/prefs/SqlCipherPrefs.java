package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * Wrapper around {@link android.content.SharedPreferences} used to persist the credential data
 * of the SQL Cipher database.
 *
 */
public final class SqlCipherPrefs {

    //region Constants for Preference Keys

    /** SQL Cipher preference filename */
    private static final String PREF_FILE_NAME = "SqlCipherPrefs";

    /** Key for storage of the encrypted database credential hash */
    private static final String DB_CREDENTIAL_HASH_KEY = "CredentialHash";

    /** Key for storage of the encrypted database credential manager is ready flag */
    private static final String DB_CREDENTIAL_READY_KEY = "CredentialReady";

    /** Key for storage of the encrypted database credential RSA key */
    private static final String DB_RSA_CREDENTIAL_KEY = "RsaCredential";

    /** Key for storage of the encrypted database credential AES key */
    private static final String DB_AES_CREDENTIAL_KEY = "AesCredential";

    /** Key for storage of the encrypted database credential AES key salt */
    private static final String DB_AES_CREDENTIAL_SALT_KEY = "AesCredentialSalt";

    /** Key for storage of the encrypted database credential AES key initialization vector */
    private static final String DB_AES_CREDENTIAL_IV_KEY = "AesCredentialIv";

    /** Key for storage of the encrypted database RSA managed credential value */
    private static final String DB_MANAGED_RSA_CREDENTIAL_KEY = "ManagedRsaCredential";

    /** Key for storage of the credential incarnation */
    private static final String DB_INCARNATION_KEY = "Incarnation";

    /** Key for storage of the migration from {@code Incarnation} */
    private static final String DB_NEEDS_MIGRATION_FROM_KEY = "NeedsMigrationFrom";

    //endregion

    //region Fields

    /** A SharedPreferences instance for storage of application preferences  */
    private SharedPreferences prefs;

    /** An Editor instance for storage of application preferences */
    private SharedPreferences.Editor editor;

    /**
     * Singleton instance of the SQL Cipher preferences.
     */
    private static SqlCipherPrefs instance;

    //endregion

    /**
     * Static method for obtaining a singleton instance of the SQL Cipher preferences.
     *
     * @return An instance of the SQL Cipher preferences.
     */
    public static synchronized SqlCipherPrefs getInstance() {
        // Lazily created singleton. Synchronization makes concurrent first callers share one
        // instance.
        if (instance == null) {
            instance = new SqlCipherPrefs();
        }
        return instance;
    }

    /**
     * Clears all preferences from this object.
     */
    public void clear() {
        // Wipes the credential data of every user in this file, not just one user's.
        editor.clear().apply();
    }

    /**
     * Clears all preferences for the given user.
     */
    public void clear(final String userId) {
        // Each removal is a separate asynchronous apply(). Afterwards getters return null, false,
        // 0 or -1 as their defaults dictate.
        editor.remove(userId + "." + DB_CREDENTIAL_HASH_KEY).apply();
        editor.remove(userId + "." + DB_CREDENTIAL_READY_KEY).apply();
        editor.remove(userId + "." + DB_RSA_CREDENTIAL_KEY).apply();
        editor.remove(userId + "." + DB_AES_CREDENTIAL_KEY).apply();
        editor.remove(userId + "." + DB_AES_CREDENTIAL_SALT_KEY).apply();
        editor.remove(userId + "." + DB_AES_CREDENTIAL_IV_KEY).apply();
        editor.remove(userId + "." + DB_MANAGED_RSA_CREDENTIAL_KEY).apply();
        editor.remove(userId + "." + DB_INCARNATION_KEY).apply();
        editor.remove(userId + "." + DB_NEEDS_MIGRATION_FROM_KEY).apply();
    }

    //region SQL Cipher Credential

    /**
     * Gets the digest value of the SQL Cipher credential hash.
     *
     * @return a {@code String} representation of the credential digest.
     */
    public String getCredentialHash(final String userId) {
        // Keys are "<userId>.<name>". A null result means no hash is stored for that user.
        return prefs.getString(userId + "." + DB_CREDENTIAL_HASH_KEY, null);
    }

    /**
     * Sets the digest value of the SQL Cipher credential hash.
     *
     * @param hash A {@code String} representation of the hash to be used by SQL Cipher
     * @return a boolean indicating if the save was successful
     */
    public boolean setCredentialHash(final String userId, final String hash) {
        // Credential pieces are saved by separate commits, so a failed commit can leave a partial
        // set stored.
        return editor.putString(userId + "." + DB_CREDENTIAL_HASH_KEY, hash).commit();
    }

    /**
     * Gets the credential manager ready flag, an indicator that the current user has had their
     * credential manager initialized.
     *
     * @return boolean indicating that the credential manager has been initialized for this user
     */
    public boolean getCredentialReady(final String userId) {
        // false until setCredentialReady(userId, true) is committed for this user.
        return prefs.getBoolean(userId + "." + DB_CREDENTIAL_READY_KEY, false);
    }

    /**
     * Sets the credential manager ready flag, an indicator that the current user has had their
     * credential manager initialized.
     *
     * @return a boolean indicating if the save was successful
     */
    public boolean setCredentialReady(final String userId, final boolean ready) {
        return editor.putBoolean(userId + "." + DB_CREDENTIAL_READY_KEY, ready).commit();
    }

    //endregion

    //region RSA Key

    /**
     * Gets the {@code String} representation of the RSA credential.
     *
     * @return the user's RSA credential, or null if not set.
     */
    public String getRsaCredential(final String userId) {
        // Returns null when absent; callers must handle that.
        return prefs.getString(userId + "." + DB_RSA_CREDENTIAL_KEY, null);
    }

    /**
     * Sets the {@code String} representation of the RSA credential.
     *
     * @param credential the user's RSA credential.
     * @return a boolean indicating if the save was successful
     */
    public boolean setRsaCredential(final String userId, final String credential) {
        return editor.putString(userId + "." + DB_RSA_CREDENTIAL_KEY, credential).commit();
    }

    //endregion

    //region AES Key

    /**
     * Gets the {@code String} representation of the AES credential.
     *
     * @return the user's AES credential, or null if not set.
     */
    public String getAesCredential(final String userId) {
        // Returns null when absent. The salt and IV below are stored under separate keys and are
        // also null when absent.
        return prefs.getString(userId + "." + DB_AES_CREDENTIAL_KEY, null);
    }

    /**
     * Sets the {@code String} representation of the AES credential.
     *
     * @param credential the user's AES credential.
     * @return a boolean indicating if the save was successful
     */
    public boolean setAesCredential(final String userId, final String credential) {
        return editor.putString(userId + "." + DB_AES_CREDENTIAL_KEY, credential).commit();
    }

    /**
     * Gets the Salt value of the AES credential.
     *
     * @return A {@code String} representation of the Salt
     */
    public String getAesCredentialSalt(final String userId) {
        // The salt is kept apart from the credential; both must be present to use it.
        return prefs.getString(userId + "." + DB_AES_CREDENTIAL_SALT_KEY, null);
    }

    /**
     * Sets the Salt value of the AES credential.
     *
     * @param salt A {@code String} representation of the Salt for deriving the AES key.
     * @return a boolean indicating if the save was successful
     */
    public boolean setAesCredentialSalt(final String userId, final String salt) {
        return editor.putString(userId + "." + DB_AES_CREDENTIAL_SALT_KEY, salt).commit();
    }

    /**
     * Gets the initialization vector of the AES credential.
     *
     * @return A {@code String} representation of the IV for the AES credential.
     */
    public String getAesCredentialIv(final String userId) {
        // The IV is null when not stored.
        return prefs.getString(userId + "." + DB_AES_CREDENTIAL_IV_KEY, null);
    }

    /**
     * Sets the initialization vector of the AES credential.
     *
     * @param iv A {@code String} representation of the IV for the AES credential.
     * @return a boolean indicating if the save was successful
     */
    public boolean setAesCredentialIv(final String userId, final String iv) {
        return editor.putString(userId + "." + DB_AES_CREDENTIAL_IV_KEY, iv).commit();
    }

    //endregion

    //region Managed RSA Encryption


    /**
     * Gets the {@code String} managed RSA credential for the database.
     *
     * @return A {@code String} managed RSA credential
     */
    public String getManagedRsaCredential(final String userId) {
        // Returns null when no managed credential has been stored.
        return prefs.getString(userId + "." + DB_MANAGED_RSA_CREDENTIAL_KEY, null);
    }

    /**
     * Sets the {@code String} managed RSA credential for the database.
     *
     * @param credential the user's managed RSA credential
     * @return a boolean indicating if the save was successful
     */
    public boolean setManagedRsaCredential(final String userId, final String credential) {
        return editor.putString(userId + "." + DB_MANAGED_RSA_CREDENTIAL_KEY, credential).commit();
    }

    /**
     * Gets the credential incarnation used by this user.
     *
     * @return the current credential incarnation from persistent storage, {@code 0L} if not set.
     */
    public long getIncarnation(final String userId) {
        // 0 is returned when no incarnation has been stored.
        return prefs.getLong(userId + "." + DB_INCARNATION_KEY, 0L);
    }

    /**
     * Sets the credential incarnation used by this user.
     *
     * @param incarnation the current credential incarnation in use
     * @return a boolean indicating whether or not the save was successful
     */
    public boolean setIncarnation(final String userId, final long incarnation) {
        // Stored as a long under the user-prefixed key, replacing any earlier value.
        return editor.putLong(userId + "." + DB_INCARNATION_KEY, incarnation).commit();
    }

    /**
     * Gets the incarnation to migrate from.
     *
     * @return the incarnation to migrate from, or {@code -1L} if not set
     */
    public long getNeedsMigrationFrom(final String userId) {
        // -1 means no migration source is recorded. It is distinct from 0, the default
        // incarnation.
        return prefs.getLong(userId + "." + DB_NEEDS_MIGRATION_FROM_KEY, -1L);
    }

    /**
     * Sets the incarnation to migrate from.
     *
     * @param migration the incarnation to migrate from
     * @return a boolean indicating whether or not the save was successful
     */
    public boolean setNeedsMigrationFrom(final String userId, final long migration) {
        // Storing -1 reads back the same as never having set a value.
        return editor.putLong(userId + "." + DB_NEEDS_MIGRATION_FROM_KEY, migration).commit();
    }

    //endregion

    private SqlCipherPrefs() {
        // EldeNorOrm.context() must be initialized before first use. The single editor from
        // edit() serves every write.
        prefs = EldeNorOrm.context().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

}
