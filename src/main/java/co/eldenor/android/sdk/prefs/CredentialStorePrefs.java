/*
 * Persists per-account key-management state and one global keystore-usable flag. Callers get the
 * lazily built singleton and read through getters that fall back to null or false. Writes go
 * through setters that commit synchronously and report whether the write reached disk. Clearing
 * can wipe the whole file, one account's five keys, or only the global flag.
 */
package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * Singleton over the "EldeNorKeyStore" preference file. Most keys are prefixed with the account
 * user name and a dot, so "alice" plus RecoveryCodeId becomes "alice.RecoveryCodeId". The
 * keystore-usable flag is the exception and is shared by all accounts.
 */
public final class CredentialStorePrefs {
    private static final String PREF_FILE_NAME = "EldeNorKeyStore";
    /**
     * These string values, not the constant names, are what is stored, so changing one leaves data
     * saved under the old string unreachable.
     */
    private static final String RECOVERY_CODE_ID_KEY = "RecoveryCodeId";
    private static final String MANAGED_STORE_READY_KEY = "ManagedStoreReady";
    private static final String MANAGED_STORE_RSA_CREDENTIAL_KEY = "ManagedStoreRsaCredential";
    private static final String MANAGED_STORE_CREDENTIAL_HASH_KEY = "ManagedStoreCredentialHash";
    private static final String MANAGED_STORE_CRYPTO_KEY_ID_KEY = "ManagedStoreCryptoKeyId";
    private static final String KEYSTORE_USABLE_KEY = "IsKeyStoreUsable";

    private static CredentialStorePrefs instance;
    private SharedPreferences prefs;
    /**
     * One editor is built with the instance and shared by all writes; each call flushes its own
     * change with commit or apply, so no edit stays pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * The first getInstance call runs this, so EldeNorOrm.context() must return a usable Context
     * by then; mode 0 is MODE_PRIVATE.
     */
    private CredentialStorePrefs() {
        Context applicationContext = EldeNorOrm.context();
        prefs = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
        editor = prefs.edit();
    }

    public static synchronized CredentialStorePrefs getInstance() {
        if (instance == null) {
            instance = new CredentialStorePrefs();
        }

        return instance;
    }

    public void clear() {
        editor.clear().apply();
    }

    /**
     * For "alice" this removes "alice.RecoveryCodeId" and the four "alice.ManagedStore..." keys,
     * each with its own apply; the shared keystore-usable flag and other accounts' keys stay.
     */
    public void clear(String accountUserName) {
        editor.remove(accountUserName + "." + RECOVERY_CODE_ID_KEY).apply();
        editor.remove(accountUserName + "." + MANAGED_STORE_READY_KEY).apply();
        editor.remove(accountUserName + "." + MANAGED_STORE_CREDENTIAL_HASH_KEY).apply();
        editor.remove(accountUserName + "." + MANAGED_STORE_RSA_CREDENTIAL_KEY).apply();
        editor.remove(accountUserName + "." + MANAGED_STORE_CRYPTO_KEY_ID_KEY).apply();
    }

    /**
     * Lets a caller tell a flag that was never determined apart from a stored false, which
     * getKeyStoreUsable cannot do because a missing key also reads false.
     */
    public boolean keyStoreUsablePrefExists() {
        return prefs.contains(KEYSTORE_USABLE_KEY);
    }

    /**
     * After this, keyStoreUsablePrefExists returns false, so the flag counts as undetermined
     * again.
     */
    public void clearKeyStoreUsablePref() {
        editor.remove(KEYSTORE_USABLE_KEY).apply();
    }

    public boolean getKeyStoreUsable() {
        return prefs.getBoolean(KEYSTORE_USABLE_KEY, false);
    }

    public boolean setKeyStoreUsable(boolean value) {
        return editor.putBoolean(KEYSTORE_USABLE_KEY, value).commit();
    }

    public String getRecoveryCodeId(String accountUserName) {
        return prefs.getString(accountUserName + "." + RECOVERY_CODE_ID_KEY, null);
    }

    /**
     * commit() returns false if the disk write fails; a null value removes the key, so
     * getRecoveryCodeId returns null afterwards.
     */
    public boolean setRecoveryCodeId(String accountUserName, String value) {
        return editor.putString(accountUserName + "." + RECOVERY_CODE_ID_KEY, value).commit();
    }

    /**
     * An account with nothing stored, such as a user name never set up, reads as not ready.
     */
    public boolean getManagedStoreReady(String accountUserName) {
        return prefs.getBoolean(accountUserName + "." + MANAGED_STORE_READY_KEY, false);
    }

    public boolean setManagedStoreReady(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MANAGED_STORE_READY_KEY, value).commit();
    }

    public String getManagedStoreCredentialHash(String accountUserName) {
        return prefs.getString(accountUserName + "." + MANAGED_STORE_CREDENTIAL_HASH_KEY, null);
    }

    public boolean setManagedStoreCredentialHash(String accountUserName, String value) {
        return editor.putString(accountUserName + "." + MANAGED_STORE_CREDENTIAL_HASH_KEY, value).commit();
    }

    public String getManagedStoreRsaCredential(String accountUserName) {
        return prefs.getString(accountUserName + "." + MANAGED_STORE_RSA_CREDENTIAL_KEY, null);
    }

    public boolean setManagedStoreRsaCredential(String accountUserName, String value) {
        return editor.putString(accountUserName + "." + MANAGED_STORE_RSA_CREDENTIAL_KEY, value).commit();
    }

    public String getManagedStoreCryptoKeyId(String accountUserName) {
        return prefs.getString(accountUserName + "." + MANAGED_STORE_CRYPTO_KEY_ID_KEY, null);
    }

    public boolean setManagedStoreCryptoKeyId(String accountUserName, String value) {
        return editor.putString(accountUserName + "." + MANAGED_STORE_CRYPTO_KEY_ID_KEY, value).commit();
    }
}
