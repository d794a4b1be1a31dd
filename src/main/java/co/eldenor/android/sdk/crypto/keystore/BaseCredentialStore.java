/*
 * Gives credential stores shared key loading and alias listing. Both key loaders go through the
 * subclass's loadKeyStoreEntry and return null when it finds no entry, while listKeyPairAliases
 * walks a KeyStore handed in by the caller. Concrete subclasses supply store lookup, saving,
 * deleting and the provider name.
 */
package co.eldenor.android.sdk.crypto.keystore;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Abstract support for credential store implementations.
 */
public abstract class BaseCredentialStore implements CredentialStore {

    private static final String TAG = BaseCredentialStore.class.getName();


    /**
     * Bouncy castle JCE provider name.
     */
    public static final String BOUNCY_CASTLE_PROVIDER = "BC";

    /**
     * Reference to the android key store JCE provider name.
     */
    public static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";


    @Override
    public PrivateKey loadPrivateKey(String sdkUserId, String alias) {
        final KeyStore.PrivateKeyEntry keyStoreEntry = loadKeyStoreEntry(sdkUserId, alias);
        return (keyStoreEntry == null ? null : keyStoreEntry.getPrivateKey());
    }

    @Override
    public PublicKey loadPublicKey(String sdkUserId, String alias) {
        final KeyStore.PrivateKeyEntry keyStoreEntry = loadKeyStoreEntry(sdkUserId, alias);
        // The public key is read from the entry's certificate rather than kept on its own.
        return ((keyStoreEntry == null) ? null : keyStoreEntry.getCertificate().getPublicKey());
    }

    /**
     * Returns null, not an empty list, when the store is null, holds no key entries or throws; the
     * BOTH merge in CredentialStoreSupport then falls back to the other store's list.
     */
    public List<String> listKeyPairAliases(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }

        List<String> aliases = null;

        try {
            final Enumeration<String> enumeration = keyStore.aliases();

            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    final String alias = enumeration.nextElement();
                    // Certificate-only entries are skipped, so only aliases holding a private key
                    // are listed.
                    if (keyStore.isKeyEntry(alias)) {
                        if (aliases == null) {
                            // Created lazily, which is why a store with no key entries yields
                            // null.
                            aliases = new ArrayList<String>();
                        }
                        aliases.add(alias);
                    }
                }
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "Key store exception encountered while listing key pair aliases", e);
            return null;
        }

        return aliases;
    }
}
