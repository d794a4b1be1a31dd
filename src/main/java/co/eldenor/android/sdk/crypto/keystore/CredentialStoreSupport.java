package co.eldenor.android.sdk.crypto.keystore;

import android.util.Log;

import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.prefs.CredentialStorePrefs;
import co.eldenor.android.sdk.util.ArgUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process support related to credential stores.
 */
public final class CredentialStoreSupport {

    private static final String TAG = CredentialStoreSupport.class.getName();

    private static CredentialStoreSupport sInstance;

    /**
     * The smallest RSA size here. It is used only for the throwaway key pair in
     * isDeviceKeyStoreUsable.
     */
    public static final int MIN_RSA_KEY_SIZE = 512;

    private CredentialStorePrefs mCredentialStorePrefs;
    private CredentialStore mDeviceKeyStore;
    private ManagedCredentialStore mManagedKeyStore;

    /**
     * Support target enum.
     */
    public enum Target {
        /**
         * Applies to the builtin credential store.
         */
        DEVICE("device"),

        /**
         * Applies to the password protected credential store manged by this SDK.
         */
        MANAGED("managed"),

        /**
         * Applies to both {@link #DEVICE} and {@link #MANAGED}.
         */
        BOTH("combined");

        private final String label;

        Target(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Constructor.
     */
    private CredentialStoreSupport() {
        // Must be set before getDeviceKeyStore runs, because that method reads these prefs.
        mCredentialStorePrefs = CredentialStorePrefs.getInstance();

        // Determine which device keystore implementation to use.
        mDeviceKeyStore = getDeviceKeyStore();

        // This instance is the one setManagedKeyStorePassword configures.
        mManagedKeyStore = getManagedKeyStore();
    }

    /**
     * Get the singleton instance
     *
     * @return instance
     */
    public static synchronized CredentialStoreSupport getInstance() {
        // Synchronized, so concurrent first calls create only one instance and run the device
        // probe only once.
        if (sInstance == null) {
            sInstance = new CredentialStoreSupport();
        }
        return sInstance;
    }


    /**
     * Delete the managed key store for the specified sdk user id.
     *
     * @param sdkUserId encryption identity
     * @return true on success, false otherwise
     */
    public boolean deleteManagedKeyStore(final String sdkUserId) {
        // This acts on a new ManagedCredentialStore from getManagedKeyStore, not on
        // mManagedKeyStore.
        return getManagedKeyStore().deleteKeyStore(sdkUserId);
    }

    /**
     * Set the password protecting the managed key store.
     *
     * @param password password text
     */
    public void setManagedKeyStorePassword(String password) {
        // The check lets this method return without doing anything when no managed store exists.
        if(mManagedKeyStore != null) {
            mManagedKeyStore.setPassword(password);
        }
    }


    /**
     * Determine whether the specified entry exists in the credential store of the given target.
     *
     * @param sdkUserId encryption id
     * @param alias     key store entry alias
     * @param target    source target
     * @return true when key pair exists for given parameters false otherwise
     */
    public boolean keyPairExists(String sdkUserId, String alias, Target target) {
        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.keyPairExists(sdkUserId, alias);
            case MANAGED:
                return mManagedKeyStore.keyPairExists(sdkUserId, alias);
            case BOTH:
                // Short-circuits: the managed store is not queried when the device store already
                // has the alias.
                return mDeviceKeyStore.keyPairExists(sdkUserId, alias)
                        || mManagedKeyStore.keyPairExists(sdkUserId, alias);
            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * List all key pair aliases contained within this store.
     *
     * @param target        source target
     * @param encryptionId encryption id
     * @return list of aliases or null if failure
     */
    public List<String> listKeyPairAliases(String encryptionId, Target target) {

        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.listKeyPairAliases(encryptionId);
            case MANAGED:
                return mManagedKeyStore.listKeyPairAliases(encryptionId);
            case BOTH:

                List<String> deviceKeyPairAliases = mDeviceKeyStore.listKeyPairAliases(encryptionId);
                List<String> managedKeyPairAliases = mManagedKeyStore.listKeyPairAliases(encryptionId);

                // If one side fails, the other side's result is returned on its own. Null comes
                // back only when both are null.
                if (deviceKeyPairAliases == null || managedKeyPairAliases == null) {
                    return deviceKeyPairAliases != null ? deviceKeyPairAliases : managedKeyPairAliases;
                }

                // The set removes aliases held by both stores. The order of the returned list is
                // not defined.
                final Set<String> allKeyPairAliases = new HashSet<>();

                allKeyPairAliases.addAll(deviceKeyPairAliases);
                allKeyPairAliases.addAll(managedKeyPairAliases);

                return new ArrayList<>(allKeyPairAliases);

            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Load the private key using the specified key store
     *
     * @param sdkUserId the SDK user id
     * @param alias       key entry alias
     * @param target      key storage source target
     * @return private key
     */
    public PrivateKey loadPrivateKey(String sdkUserId, String alias, Target target) {
        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.loadPrivateKey(sdkUserId, alias);
            case MANAGED:
                return mManagedKeyStore.loadPrivateKey(sdkUserId, alias);
            case BOTH:

                // The managed store wins. The device store is tried only when the managed store
                // gives null.
                PrivateKey privateKey = mManagedKeyStore.loadPrivateKey(sdkUserId, alias);

                if (privateKey != null) {
                    return privateKey;
                }

                return mDeviceKeyStore.loadPrivateKey(sdkUserId, alias);

            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Load the public key using the specified key store
     *
     * @param sdkUserId the SDK user id
     * @param alias       key entry alias
     * @param target      key storage source target
     * @return public key
     */
    public PublicKey loadPublicKey(String sdkUserId, String alias, Target target) {
        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.loadPublicKey(sdkUserId, alias);
            case MANAGED:
                return mManagedKeyStore.loadPublicKey(sdkUserId, alias);
            case BOTH:

                // Same order as loadPrivateKey: managed first, then device.
                PublicKey publicKey = mManagedKeyStore.loadPublicKey(sdkUserId, alias);

                if (publicKey != null) {
                    return publicKey;
                }

                return mDeviceKeyStore.loadPublicKey(sdkUserId, alias);

            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Save the specified pk and certificate pair assigned to the specified oid.
     *
     * @param encryptionId   encryption id
     * @param alias       alias
     * @param privateKey  private key
     * @param certificate x509 cert
     * @param target      key storage source target
     * @return true on success, false on failure
     */
    public boolean saveKeyPair(String encryptionId, String alias, PrivateKey privateKey, Certificate certificate, Target target) {
        // Writes must name one store. BOTH is rejected because it would not say where the pair
        // goes.
        ArgUtils.notNull(target, "target");

        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.saveKeyPair(encryptionId, alias, privateKey, certificate);
            case MANAGED:
                return mManagedKeyStore.saveKeyPair(encryptionId, alias, privateKey, certificate);
            case BOTH:
                throw new IllegalArgumentException("Explicit target is required");
            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Delete the key entry for the specified key store alias and target source.
     *
     * @param encryptionId   encryption id
     * @param alias       key entry alias
     * @param target      key storage source target
     * @return true when operation was successful, false otherwise
     */
    public boolean deleteKeyPair(String encryptionId, String alias, Target target) {
        // Deletes also need one store, so a single call never removes from both.
        ArgUtils.notNull(target, "target");

        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.deleteKeyStoreEntry(encryptionId, alias);
            case MANAGED:
                return mManagedKeyStore.deleteKeyStoreEntry(encryptionId, alias);
            case BOTH:
                throw new IllegalArgumentException("Explicit target is required");
            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Get the name of the key generation provider. Some implementations will provide their own and others
     * will rely on default provider lookup.
     *
     * @return provider name for key generation, null to use to use system default
     */
    public String getKeyGenerationProvider(Target target) {
        // The two stores may use different providers, so BOTH has no single answer.
        ArgUtils.notNull(target, "target");

        switch (target) {
            case DEVICE:
                return mDeviceKeyStore.getKeyGenerationProvider();
            case MANAGED:
                return mManagedKeyStore.getKeyGenerationProvider();
            case BOTH:
                throw new IllegalArgumentException("Explicit target is required");
            default:
                throw new IllegalArgumentException("Invalid target");
        }
    }

    /**
     * Create a new managed key store instance.
     *
     * @return managed key store instance
     */
    private ManagedCredentialStore getManagedKeyStore() {
        // Each call returns a new instance. Any state such as the password is not shared with
        // mManagedKeyStore.
        return new ManagedCredentialStore();
    }


    /**
     * Create and return the device key store instance.
     *
     * @return device key store instance
     */
    private CredentialStore getDeviceKeyStore() {

        // Load the pref to see if one was cached.
        if (mCredentialStorePrefs.keyStoreUsablePrefExists()) {
            // Deal with known value.
            // For this case False indicates that the AndroidKeyStore didn't work the first time we tried it.
            if (!mCredentialStorePrefs.getKeyStoreUsable()) {
                // A saved false means the probe failed once. The app-local file store is then used
                // from then on, without probing again.
                return new AppLocalCredentialStore();
            } else {
                return new ProviderCredentialStore();
            }

        } else {

            // This branch runs only when no pref has been saved yet, so the probe happens once per
            // install.
            BaseCredentialStore providerCredentialStore = new ProviderCredentialStore();
            boolean usable = isDeviceKeyStoreUsable(providerCredentialStore);

            // The result is saved before returning, so later constructions go to the cached branch
            // above.
            mCredentialStorePrefs.setKeyStoreUsable(usable);

            // Return the AppLocalCredentialStore if the AndroidKeyStore was unusable.
            return (!usable ? new AppLocalCredentialStore() : providerCredentialStore);
        }
    }

    /**
     * Test the device key store by generating a new key pair and saving it, then
     * deleting it if successful.
     *
     * @param credentialStore credential store instance to test
     * @return true when credential store test succeeded false otherwise
     */
    private boolean isDeviceKeyStoreUsable(CredentialStore credentialStore) {

        // Test the specified credential store by generating and saving a key pair into it.

        final KeyPair testKeyPair = CryptoSupport.generateKeyPair("usableCredentialStoreTest", "RSA", MIN_RSA_KEY_SIZE, credentialStore.getKeyGenerationProvider());

        if (testKeyPair == null) {
            Log.w(TAG, "Failed to generate non-exportable key pair for credentialStore usable test");
            return false;
        }

        final Certificate testCert = CryptoSupport.generateSelfSignedCertificate(testKeyPair);

        if (testCert == null) {
            Log.w(TAG, "Failed to generate certificate for credentialStore usable test key pair");
            return false;
        }

        // The empty user id and fixed alias keep the probe apart from real user entries.
        final boolean savedKeyPair = credentialStore.saveKeyPair("", "usableCredentialStoreTest", testKeyPair.getPrivate(), testCert);

        if (savedKeyPair) {
            // If the credential store save succeeded then remove the test key pair.
            credentialStore.deleteKeyStoreEntry("", "usableCredentialStoreTest");
        } else {
            Log.w(TAG, "Failed to save key pair during credentialStore usable test");
            return false;
        }

        // The test passed if we got here, apparently the credential store is ready for business.

        return true;
    }


}
