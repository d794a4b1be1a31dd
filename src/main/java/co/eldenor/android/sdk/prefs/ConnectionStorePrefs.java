/*
 * Keeps one device-wide set of encryptor values (a salt, a credential hash and an RSA credential)
 * as strings in the private "ConnectionStorePrefs" preference file. Unlike the per-account stores,
 * these keys carry no user-name prefix. A lazily created singleton opens the file once and reuses
 * one editor. Getters return null for a value never set, and setters write synchronously.
 */
package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

public final class ConnectionStorePrefs {
    private static final String PREF_FILE_NAME = "ConnectionStorePrefs";
    private static final String ENCRYPTOR_SALT_KEY = "EncryptorSalt";
    private static final String ENCRYPTOR_CREDENTIAL_HASH_KEY = "EncryptorCredentialHash";
    private static final String ENCRYPTOR_RSA_CREDENTIAL_KEY = "EncryptorRsaCredential";

    private static ConnectionStorePrefs instance;
    private SharedPreferences prefs;
    /**
     * One editor is created with the instance and reused by every write; each put or clear is
     * flushed right away by its own commit or apply, so nothing is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * The first getInstance call runs this, so EldeNorOrm.context() must already give a usable
     * Context by then; mode 0 is MODE_PRIVATE.
     */
    private ConnectionStorePrefs() {
        Context applicationContext = EldeNorOrm.context();
        prefs = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
        editor = prefs.edit();
    }

    public static synchronized ConnectionStorePrefs getInstance() {
        if (instance == null) {
            instance = new ConnectionStorePrefs();
        }

        return instance;
    }

    /**
     * apply() updates the in-memory map at once, so a getter called right after returns null,
     * while the disk write finishes in the background.
     */
    public void clear() {
        editor.clear().apply();
    }

    public String getEncryptorRsaCredential() {
        return prefs.getString(ENCRYPTOR_RSA_CREDENTIAL_KEY, null);
    }

    /**
     * commit() writes to disk before returning and yields false if the write failed; passing null
     * removes the key, so the getter returns null again.
     */
    public boolean setEncryptorRsaCredential(String value) {
        return editor.putString(ENCRYPTOR_RSA_CREDENTIAL_KEY, value).commit();
    }

    public String getEncryptorSalt() {
        return prefs.getString(ENCRYPTOR_SALT_KEY, null);
    }

    public boolean setEncryptorSalt(String value) {
        return editor.putString(ENCRYPTOR_SALT_KEY, value).commit();
    }

    public String getEncryptorCredentialHash() {
        return prefs.getString(ENCRYPTOR_CREDENTIAL_HASH_KEY, null);
    }

    public boolean setEncryptorCredentialHash(String value) {
        return editor.putString(ENCRYPTOR_CREDENTIAL_HASH_KEY, value).commit();
    }
}
