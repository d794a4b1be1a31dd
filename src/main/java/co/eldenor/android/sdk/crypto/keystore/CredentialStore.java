package co.eldenor.android.sdk.crypto.keystore;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Interface to support interaction between app and a credential store holding
 * public/private key pairs and associated certificates.
 */
interface CredentialStore {

    /**
     * Determine whether the specified entry exists in the credential store.
     *
     * @param sdkUserId the SDK user id
     * @param alias     key store entry alias
     * @return true when key pair exists for given parameters false otherwise
     */
    public boolean keyPairExists(String sdkUserId, String alias);

    /**
     * List all key pair aliases contained within this store.
     *
     * @param sdkUserId the SDK user id
     * @return list of aliases or null if failure
     */
    public List<String> listKeyPairAliases(String sdkUserId);

    /**
     * Save the specified pk and certificate pair assigned to the specified oid.
     *
     * @param sdkUserId   the SDK user id
     * @param alias       alias
     * @param pk          private key
     * @param certificate x509 cert
     * @return true on success, false on failure
     */
    public boolean saveKeyPair(String sdkUserId, String alias, PrivateKey pk, Certificate certificate);

    /**
     * Load the key entry for the specified key store id and alias.
     *
     * @param sdkUserId the SDK user id
     * @param alias       key store id alias assigned to the key entry
     * @return key store entry instance
     */
    public KeyStore.PrivateKeyEntry loadKeyStoreEntry(String sdkUserId, String alias);

    /**
     * Load the private key using the specified key store
     *
     * @param sdkUserId the SDK user id
     * @param alias       key entry alias
     * @return private key
     */
    public PrivateKey loadPrivateKey(String sdkUserId, String alias);

    /**
     * Load the public key using the specified key store
     *
     * @param sdkUserId the SDK user id
     * @param alias       key entry alias
     * @return public key
     */
    public PublicKey loadPublicKey(String sdkUserId, String alias);

    /**
     * Delete the key entry for the specified key store
     *
     * @param sdkUserId the SDK user id
     * @param alias       key entry alias
     * @return true when operation was successful, false otherwise
     */
    public boolean deleteKeyStoreEntry(String sdkUserId, String alias);


    /**
     * Get the name of the key generation provider. Some implementations will provide their own and others
     * will rely on default provider lookup.
     *
     * @return provider name for key generation, null to use to use system default
     */
    public String getKeyGenerationProvider();
}
