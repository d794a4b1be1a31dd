package co.eldenor.android.sdk.crypto.keystore;

import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CredentialStore implementation backed by a key store file in the app's local storage.
 */
public class AppLocalCredentialStore extends BaseCredentialStore {

    /**
     * Tag for android.util.Log output; the fully qualified class name.
     */
    private static final String TAG = AppLocalCredentialStore.class.getName();

    /**
     * Manages keystores for each user id that needs them.
     */
    private static final Map<String, KeyStore> KEY_STORES = new HashMap<>();


    /**
     * Constant used as the key store password.
     */
    private static final String DEFAULT_JKS_PWD = "KEYSTORE_PASSWORD_PLACEHOLDER";


    /**
     * Generate a unique keystore file name based on the specified sdk user id.
     *
     * @param sdkUserId the sdk user id
     * @return jks file name
     */
    public String getKeyStoreFileName(String sdkUserId) {
        // One file per user id, e.g. "abc" becomes "abc.jks".
        return sdkUserId + ".jks";
    }


    @Override
    public boolean keyPairExists(String sdkUserId, String alias) {
        // Returns false both when the user has no key store file and when the lookup fails.
        final KeyStore keyStore = getKeyStore(sdkUserId);
        if (keyStore == null) {
            return false;
        }
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception encountered on call to containsAlias", e);
            return false;
        }

    }

    @Override
    public List<String> listKeyPairAliases(String sdkUserId) {
        return listKeyPairAliases(getKeyStore(sdkUserId));
    }

    @Override
    public synchronized boolean saveKeyPair(String sdkUserId, String alias, PrivateKey privateKey, Certificate certificate) {
        // A brand new store is not put in the cache until it has been written and read back. A
        // store that already exists is changed in place in the cached instance. Saves are taken one
        // at a time, so two first saves for a user cannot each write a new store over the other.
        boolean newKeystore = false;
        KeyStore keyStore = getKeyStore(sdkUserId);

        if (keyStore == null) {
            keyStore = createKeyStore();
            if (keyStore == null) {
                Log.d(TAG, "Failed to create new key store for sdkUserId: " + sdkUserId);
                return false;
            }
            newKeystore = true;
        }

        // The entry gets no password of its own, which matches the null protection used by
        // loadKeyStoreEntry.
        if (!storeKeyEntry(keyStore, alias, null, privateKey, certificate)) {
            Log.d(TAG, "Failed to store key entry (alias = " + alias + ")");
            return false;
        }

        // If this fails, a store that was already cached keeps the new entry in memory even though
        // the file on disk does not have it.
        if (!saveKeyStore(sdkUserId, keyStore)) {
            Log.d(TAG, "Failed to save updated keyStore for sdkUserId: " + sdkUserId);
            return false;
        }

        if (newKeystore) {
            // Reloading from the file checks that the saved bytes can be read, and caches the
            // file-backed copy rather than the in-memory one.
            final KeyStore freshlyLoadedKeyStore = loadKeyStore(sdkUserId);
            if (freshlyLoadedKeyStore == null) {
                Log.e(TAG, "Failed to reload keystore after save");
                return false;
            }

            synchronized (KEY_STORES) {
                KEY_STORES.put(getKeyStoreFileName(sdkUserId), freshlyLoadedKeyStore);
            }
        }

        Log.d(TAG, "Key pair saved successfully");
        return true;
    }

    @Override
    public KeyStore.PrivateKeyEntry loadKeyStoreEntry(String sdkUserId, String alias) {
        final KeyStore keyStore = getKeyStore(sdkUserId);

        if (keyStore == null) {
            return null;
        }

        try {
            if (keyStore.containsAlias(alias)) {
                // Entries are stored without a per-entry password, so an empty password protection is passed.
                // The cast assumes the alias names a private key entry.
                final KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(null));
                return keyEntry;
            } else {
                Log.d(TAG, "Keystore entry for OID " + alias + " not found");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Failed to load keystore instance prior to loading key", e);
        } catch (UnrecoverableEntryException e) {
            Log.e(TAG, "Key entry is flagged as unrecoverable", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "Null pointer exception caught while loading key store entry", e);
        }
        return null;
    }

    @Override
    public boolean deleteKeyStoreEntry(String sdkUserId, String alias) {
        final KeyStore keyStore = getKeyStore(sdkUserId);
        if (keyStore == null) {
            return false;
        }

        try {
            if (keyStore.containsAlias(alias)) {
                // The entry leaves the cached instance before the save. The result reports only
                // whether the file write succeeded.
                keyStore.deleteEntry(alias);
                return saveKeyStore(sdkUserId, keyStore);
            } else {
                Log.d(TAG, "Keystore entry for OID " + alias + " not found");
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Key store exception encountered", e);
        }

        return false;
    }

    @Override
    public String getKeyGenerationProvider() {
        // Null means key generation uses the default provider lookup.
        return null;
    }

    /**
     * Get the keystore from the application cache, loading it from storage if it is not cached yet.
     *
     * @param sdkUserId key store id
     * @return key store instance, null if none exists or on error
     */
    private KeyStore getKeyStore(final String sdkUserId) {
        // Only stores that loaded successfully are cached, so a user with no file is looked up on
        // disk again on each call.
        synchronized (KEY_STORES) {
            if (KEY_STORES.containsKey(getKeyStoreFileName(sdkUserId))) {
                return KEY_STORES.get(getKeyStoreFileName(sdkUserId));
            }

            final KeyStore keyStore = loadKeyStore(sdkUserId);

            if (keyStore != null) {
                KEY_STORES.put(getKeyStoreFileName(sdkUserId), keyStore);
            }

            return keyStore;
        }
    }

    /**
     * Create a new key store.
     *
     * @return key store instance, null on error
     */
    private KeyStore createKeyStore() {
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading with a null stream starts an empty key store instead of reading one.
            keyStore.load(null, null);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Failed to load keystore instance prior to saving key", e);
            keyStore = null;
        } catch (CertificateException e) {
            Log.e(TAG, "Failed to save due to certificate problem", e);
            keyStore = null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
            keyStore = null;
        } catch (IOException e) {
            Log.e(TAG, "IO failure while accessing keystore", e);
            keyStore = null;
        }

        return keyStore;
    }

    /**
     * Load a key store instance.
     *
     * @param sdkUserId key store id
     * @return key store instance, null on error
     */
    private KeyStore loadKeyStore(String sdkUserId) {
        KeyStore keyStore = null;

        final String password = getKeyStorePassword();

        if (password == null) {
            Log.e(TAG, "Unable to load local keystore because password is null");
            return null;
        }

        // A null stream means the file could not be opened. This returns null without logging,
        // which saveKeyPair takes as "create a new store".
        final InputStream keyStoreInputStream = FileUtils.load(EldeNorOrm.context(), getKeyStoreFileName(sdkUserId));

        if (keyStoreInputStream == null) {
            return null;
        }

        try {
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (KeyStoreException e) {
                Log.e(TAG, "Failed to get new keystore instance", e);
                return null;
            }

            keyStore.load(keyStoreInputStream, password.toCharArray());
        } catch (CertificateException e) {
            Log.e(TAG, "Failed to load keystore due to certificate problem", e);
            keyStore = null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
            keyStore = null;
        } catch (IOException e) {
            Log.e(TAG, "IO failure while accessing keystore", e);
            keyStore = null;
        } finally {
            // The stream is closed on every path after the null check, including the early return
            // when getInstance fails.
            try {
                keyStoreInputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close keystore input stream");
            }
        }

        return keyStore;
    }

    /**
     * Save the specified key store instance to its key store file.
     *
     * @param sdkUserId key store id
     * @param keyStore  key store instance
     * @return true on success, false otherwise
     */
    private boolean saveKeyStore(String sdkUserId, KeyStore keyStore) {

        final String password = getKeyStorePassword();

        if (password == null) {
            Log.e(TAG, "Unable to save local keystore because password is null");
            return false;
        }

        // The store is serialized fully in memory first, so a failed store() never touches the
        // existing file.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        boolean written = false;

        try {
            keyStore.store(baos, password.toCharArray());
            written = true;
        } catch (KeyStoreException e) {
            written = false;
            Log.e(TAG, "Keystore exception encountered prior to save", e);
        } catch (CertificateException e) {
            written = false;
            Log.e(TAG, "Failed to save keystore due to certificate problem", e);
        } catch (NoSuchAlgorithmException e) {
            written = false;
            Log.e(TAG, "Algorithm not found", e);
        } catch (IOException e) {
            written = false;
            Log.e(TAG, "IO failure while saving keystore", e);
        }

        if (!written) {
            return false;
        }

        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        // Only a positive result from FileUtils.save counts as success.
        return FileUtils.save(EldeNorOrm.context(), bais, getKeyStoreFileName(sdkUserId)) > 0;
    }

    /**
     * Add the specified key entry to the given key store.
     *
     * @param keyStore    key store
     * @param alias       unique alias for the entry
     * @param password    password to access the entry, if null no password will be used
     * @param privateKey  PK
     * @param certificate certificate
     * @return true on success, false otherwise
     */
    private boolean storeKeyEntry(KeyStore keyStore, String alias, String password, PrivateKey privateKey, Certificate certificate) {

        try {

            // The chain holds only the single given certificate. Setting an alias that already
            // exists replaces its entry.
            keyStore.setKeyEntry(alias, privateKey, (password != null ? password.toCharArray() : null), new Certificate[]{certificate});

            return true;

        } catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception encountered while storing entry", e);
        }

        return false;
    }


    /**
     * The password protecting the local key store file.
     *
     * @return password string
     */
    public String getKeyStorePassword() {
        return DEFAULT_JKS_PWD;
    }



}
