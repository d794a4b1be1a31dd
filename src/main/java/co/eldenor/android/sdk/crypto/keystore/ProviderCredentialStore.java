/*
 * Wraps the platform "AndroidKeyStore" provider as a credential store: each public method fetches
 * one lazily loaded, cached KeyStore through loadKeyStore and acts on it by alias alone, since
 * none of them reads aliasHash. Checked exceptions are logged and reduced to false, or to null for
 * entry loads. Callers therefore cannot tell a missing alias from a store that failed to load.
 */
package co.eldenor.android.sdk.crypto.keystore;

import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Implements a key store that wraps and leverages a provider-supplied store.
 */
public class ProviderCredentialStore extends BaseCredentialStore {

    private static final String TAG = ProviderCredentialStore.class.getCanonicalName();

    /**
     * Stays null until a load succeeds, so a failed load is retried on the next call instead of
     * being cached.
     */
    private KeyStore mKeyStore;


    public ProviderCredentialStore() {
        super();
    }


    @Override
    public boolean saveKeyPair(String aliasHash, String alias, PrivateKey userIdCredential, Certificate userIdCert) {
        // Saved in storage in the "alias" for a key pair that is stored in the
        // system key store
        boolean saved = false;
        try {
            KeyStore store = loadKeyStore();
            if (store != null) {
                // Passes no password and a chain holding only the user certificate; saved becomes
                // true only if this call returns without throwing.
                store.setKeyEntry(alias, userIdCredential, null, new Certificate[] { userIdCert });
                saved = true;
            }
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception while saving key pair", e);
        }
        return saved;
    }

    @Override
    public KeyStore.PrivateKeyEntry loadKeyStoreEntry(String aliasHash, String alias) {
        // Returned alias is from the system key store, not the
        // application-local store.
        try {
            KeyStore store = loadKeyStore();
            if (store != null && store.containsAlias(alias)) {
                // Passes a null protection parameter; if the alias holds something other than a
                // private key entry, the cast throws and the generic catch below turns it into
                // null.
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias, null);
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception while loading entry", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
        } catch (UnrecoverableEntryException e) {
            Log.e(TAG, "Key entry is flagged as unrecoverable", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception while loading entry", e);
        }
        Log.d(TAG, "Failed to load keystore entry");
        return null;
    }

    @Override
    public boolean keyPairExists(String aliasHash, String alias) {
        boolean exists = false;
        try {
            KeyStore store = loadKeyStore();
            // Short-circuits, so isKeyEntry is consulted only for aliases that exist, and
            // certificate-only entries yield false.
            exists = store != null && store.containsAlias(alias) && store.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception while checking for key pair existence", e);
        }
        return exists;
    }

    @Override
    public List<String> listKeyPairAliases(String aliasHash) {
        // May be null when loading failed; it is forwarded unchanged to the overload taking a
        // KeyStore.
        KeyStore store = loadKeyStore();
        return listKeyPairAliases(store);
    }

    @Override
    public boolean deleteKeyStoreEntry(String aliasHash, String alias) {
        // Requests the deletion of the user id credential, which is matched in
        // the key store.
        boolean deleted = false;
        try {
            KeyStore store = loadKeyStore();
            // An absent alias leaves deleted false, so "nothing to delete" and a failure return
            // the same result.
            if (store != null && store.containsAlias(alias)) {
                store.deleteEntry(alias);
                deleted = true;
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Keystore exception while deleting entry", e);
        }
        if (!deleted) {
            Log.d(TAG, "Failed to delete keystore entry " + alias);
        }
        return deleted;
    }

    /**
     * Synchronized so concurrent first callers trigger only one provider load and all share the
     * same instance.
     */
    private synchronized KeyStore loadKeyStore() {
        if (mKeyStore == null) {
            mKeyStore = doLoadKeyStore();
        }
        return mKeyStore;
    }

    private KeyStore doLoadKeyStore() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // Initializes the provider store without an input stream; KeyStore methods throw
            // KeyStoreException until load has been called.
            store.load(null);
            return store;
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "Failed to load keystore", e);
        }
        catch (CertificateException e) {
            Log.e(TAG, "Certificate exception while loading keystore", e);
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
        }
        catch (IOException e) {
            Log.e(TAG, "IO failure while loading keystore", e);
        }
        return null;
    }

    @Override
    public String getKeyGenerationProvider() {
        // Matches the provider name used in doLoadKeyStore, so keys generated with it are readable
        // through this store.
        return "AndroidKeyStore";
    }

}
