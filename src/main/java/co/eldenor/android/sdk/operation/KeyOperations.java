package co.eldenor.android.sdk.operation;

import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.KeyModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiKey;
import co.eldenor.client.api.ApiMessageCipher;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.EldeNor;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

/**
 * Handles all EldeNor key/keypair management operations for the SDK, including
 * key creation, keypair storage, and universally retrievable public keys.
 *
 */
public class KeyOperations extends BaseOperations {
    private static final String TAG = KeyOperations.class.getName();

    /**
     * Returns the id of the user's latest active key, creating a new key
     * when none is found or a new key is requested.
     * @param connection
     * @param userId
     * @param deviceId
     * @param createNew
     * @return the key id, or null if no key could be created
     */
    public static String init(Connection<EldeNor> connection, String userId, String deviceId, boolean createNew) {
        ArgUtils.notNull(connection, "connection");
        ArgUtils.notBlank(userId, "userId");

        // Unless a fresh key is forced, an existing local key that has a usable keypair is reused,
        // so repeated calls do not pile up new keys on the server.
        if (!createNew) {
            String keyId = findLatestActiveKeyIdByUserId(connection, userId);
            if (keyId != null) {
                return keyId;
            }
        }

        // Reached when createNew is true or no reusable key was found; the new key is registered
        // on the server before its private key is stored locally.
        ApiKey apiKey = create(connection, userId, deviceId);
        
        if (apiKey != null) {
        	return (apiKey.getId());
        }
        else {
        	Log.w(TAG, "Unable to create new key");
        }
        
        return (null);
    }
    
    /**
     * Queries the EldeNor Service for the keys
     * associated with the given <em>userId</em>, then stores
     * them via the KeyAccess object. Returns the
     * number of keys successfully stored.
     * 
     * @param connection
     * @param userId
     * @return
     */
    public static int syncUserKeys(Connection<EldeNor> connection, String userId) {
        co.eldenor.client.api.KeyOperations keyOperations = getKeyOperations(connection);
        List<ApiKey> keys;

        // A NotAuthorizedException gets exactly one retry after refreshing the connection; a
        // second failure propagates to the caller.
        try {
            keys = keyOperations.listUserKeys(userId, null);
        } catch (NotAuthorizedException nae) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            connection.refresh();
            keys = keyOperations.listUserKeys(userId, null);
        }

        // A null or empty server list stores nothing and reports zero, so callers can use a
        // positive count to decide whether re-reading local records is worthwhile.
        if (CollectionUtils.isEmpty(keys)) {
            return (0);
        }

        return (getKeyAccess().save(userId, getKeyAccess().fromParent(keys)));
    }

    /**
     * Returns 'true' if, after syncing the user's keys, a key model record
     * exists for userId + keyId and it is not marked revoked; otherwise false.
     * 
     * @param connection
     * @param userId
     * @param keyId
     * @return
     */
    public static boolean isUserKeyValid(Connection<EldeNor> connection, String userId, String keyId) {
        // Syncing first means a revocation made on the server is seen here; a null revoked flag
        // counts as not valid because only an explicit FALSE passes.
        syncUserKeys(connection, userId);
        KeyModel keyModel = EldeNorOrm.keyModelAccess().get(userId, keyId);

        return (keyModel != null
                && Boolean.FALSE.equals(keyModel.getRevoked()));
    }

    private static String findLatestActiveKeyIdByUserId(Connection<EldeNor> connection, String userId) {
        CredentialStoreSupport credentialStore = CredentialStoreSupport.getInstance();
        List<String> existingKeyAliases = credentialStore.listKeyPairAliases(userId, CredentialStoreSupport.Target.BOTH);

        // Without any stored keypair alias no local key can be usable, so the user lookup and the
        // server sync are skipped entirely.
        if (existingKeyAliases == null || existingKeyAliases.isEmpty()) {
            return (null);
        }

        ApiEntityLink<ApiUser> apiUserLink = getUserAccess().getLink(
                userId,
                getUserAccess().serverToLocal(userId, userId));
        KeyModel keyModel = searchForActiveKeyLocally(userId, apiUserLink);

        if (keyModel != null
                && !StringUtils.isBlank(keyModel.getId())) {
            return (keyModel.getId());
        }

        // The local records may be stale; the local search is repeated only when the sync actually
        // stored at least one key.
        int storeCount = syncUserKeys(connection, userId);

        if (storeCount > 0) {
            keyModel = searchForActiveKeyLocally(userId, apiUserLink);
        }

        // When the sync stored nothing, keyModel is still the earlier local result, which had no
        // usable id, so that result is returned as it stands.
        return (keyModel != null ? keyModel.getId() : null);
    }

    private static KeyModel searchForActiveKeyLocally(String userId, ApiEntityLink<ApiUser> user) {
        List<KeyModel> models = getKeyAccess().getUnrevokedByOwner(userId, user, true, false, false);

        if (models == null || models.isEmpty()) {
            return (null);
        }

        for (KeyModel keyModel : models) {
            if (keyModel == null
                    || keyModel.getId() == null) {
                continue;
            }

            // A record only qualifies when it claims a private key and the credential store also
            // holds a keypair under that key id; either one alone is not enough.
            if (!Boolean.TRUE.equals(keyModel.getPrivateKeyExists())) {
                continue;
            }

            CredentialStoreSupport credentialStore = CredentialStoreSupport.getInstance();
            boolean hasUsableKeyPair = credentialStore.keyPairExists(userId, keyModel.getId(), CredentialStoreSupport.Target.BOTH);

            if (hasUsableKeyPair) {
                return (keyModel);
            }
        }

        return (null);
    }

    private static KeyModel create(Connection<EldeNor> connection, String userId, String deviceId) {
        // NOTE: create the keypair data around generated key, generate a CSR
        // using said keypair data, and pass that along to be included
        // with model creation
        CredentialStoreSupport credentialStore = CredentialStoreSupport.getInstance();
        // The keypair is generated with the managed target's provider because the private key is
        // later saved to the MANAGED target.
        KeyPair keyPair = CryptoSupport.generateKeyPair(null, "RSA", 2048,
                credentialStore.getKeyGenerationProvider(CredentialStoreSupport.Target.MANAGED));
        // The key record is saved locally before the server call so it can be converted to the API
        // form; on server failure that record is deleted again.
        KeyModel savedKeyModel = getKeyAccess().create(
                userId,
                generateKeyModel(userId, deviceId, keyPair),
                false,
                true);
        boolean localFailure = false;
        ApiKey apiKey = null;

        try {
            co.eldenor.client.api.KeyOperations keyOperations = getKeyOperations(connection);
            apiKey = getKeyAccess().toParent(savedKeyModel);

            try {
                apiKey = keyOperations.createKey(userId, apiKey);
            } catch (NotAuthorizedException nae) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
                connection.refresh();
                apiKey = keyOperations.createKey(userId, apiKey);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception caught during server-side key creation", e);
            localFailure = true;
        }

        // A server key without a certificate counts as a failure, since the certificate is needed
        // to store the private key.
        if (localFailure
                || apiKey == null
                || apiKey.getCertificate() == null) {
            Log.w(TAG, "Failed to create new key record on server, unable to complete key creation");

            if (apiKey != null) {
                getKeyAccess().delete(userId, getKeyAccess().localId(userId, apiKey));
            }

            return (null);
        }

        // The server response replaces the local record so it carries the server id and the
        // certificate that are used below.
        savedKeyModel = getKeyAccess().save(userId, getKeyAccess().fromParent(apiKey));
        X509Certificate cert = null;

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The certificate is expected as Base64 with no line breaks.
            byte[] certBytes = Base64.decode(savedKeyModel.getCertificate(), Base64.NO_WRAP);
            cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (CertificateException e) {
            Log.w(TAG, "Failed to generate certificate from CSR response", e);
        }

        // The record is kept but marked as having no private key, so the local search for an
        // active key will never pick it.
        if (cert == null) {
            Log.w(TAG, "Failed to decode certificate for newly created key record");
            savedKeyModel.setPrivateKeyExists(false);
            getKeyAccess().update(userId, savedKeyModel, false);
            return (null);
        }

        // The keypair is stored under the server-assigned key id, which is the id that later
        // lookups use.
        if (!credentialStore.saveKeyPair(userId, savedKeyModel.getId(), keyPair.getPrivate(), cert, CredentialStoreSupport.Target.MANAGED)) {
            Log.w(TAG, "Failed to save private key for newly created key record");
            savedKeyModel.setPrivateKeyExists(false);
            getKeyAccess().update(userId, savedKeyModel, false);
            return (null);
        }

        savedKeyModel.setPrivateKeyExists(true);
        return (getKeyAccess().save(userId, savedKeyModel));
    }

    private static KeyModel generateKeyModel(String userId, String deviceId, KeyPair keyPair) {
        // lookup key owner and device models
        UserModel userModel = getUserAccess().get(userId, userId);
        // A missing owner or device record is treated as a precondition failure rather than
        // producing a key with no owner or no device.
        ArgUtils.check(userModel != null, "Unable to find owner record for generated key");
        DeviceModel deviceModel = getDeviceAccess().get(userId, deviceId);
        ArgUtils.check(deviceModel != null, "Unable to find device record for generated key");
        // format generated keypair and all party data into a key model
        KeyModel keyModel = new KeyModel();
        keyModel.setOwner(userModel);
        keyModel.setDevice(deviceModel);
        keyModel.setAudit(false);
        // Keys made here are always messaging keys and never audit keys.
        keyModel.setMessaging(true);

        try {
            String pubKeyInfo = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            String csr = Base64.encodeToString(CryptoSupport.generateCsr(keyPair).getEncoded(), Base64.NO_WRAP);
            keyModel.setPubKeyInfo(pubKeyInfo);
            keyModel.setCsr(csr);
        } catch (Exception e) {
            Log.e(TAG, "Failed generate key content");
            return (null);
        }

        return (keyModel);
    }

    /**
     * Creates a PublicKey object from the given base64 encoded
     * subject public key info bytes provided with a EldeNor key
     * record.
     * 
     * @param key the EldeNor key to decode
     * @return the decoded public key
     */
    public static PublicKey extractPubKey(ApiKey key) {
        if (key == null) {
            return (null);
        }

        if (StringUtils.isBlank(key.getPubKeyInfo())) {
            Log.w(TAG, "pub_key_info field is required for all keys");
            return (null);
        }

        // The public key info is decoded with the CRLF flag, unlike the NO_WRAP encoding used when
        // it was produced.
        return (CryptoSupport.pubKeyFromSubjectPublicKeyInfoBytes(Base64.decode(key.getPubKeyInfo(), Base64.CRLF),
                                                                  "RSA"));
    }

    /**
     * Maps each decryption-key entry to its private key; entries whose private key is not in the
     * credential store are left out, so the map may be smaller than the key list.
     */
    public static Map<Long, PrivateKey> loadPrivateKeysForUser(SdkContext ctx) {
        Map<Long, PrivateKey> result = new HashMap<>();
        Map<Long, String> keyIds = EldeNorOrm.keyModelAccess().getDecryptionKeyMap(ctx.getUserId());

        if (CollectionUtils.isNotEmpty(keyIds)) {
            CredentialStoreSupport credentialStore = CredentialStoreSupport.getInstance();

            for (Map.Entry<Long, String> keyIdEntry : keyIds.entrySet()) {
                PrivateKey decryptionKey = credentialStore.loadPrivateKey(ctx.getUserId(), keyIdEntry.getValue(), CredentialStoreSupport.Target.BOTH);

                if (decryptionKey != null) {
                    result.put(keyIdEntry.getKey(), decryptionKey);
                }
            }
        }

        return (result);
    }

    /**
     * Fetches and returns the decryption/private key for the given ApiMessageCipher
     * object, returning null if no local key can be determined or the local key
     * does not match the one used to encrypt the message content.
     * 
     * @param cipher
     * @return
     */
    public static PrivateKey loadPrivateKeyForCipher(String userId, ApiMessageCipher cipher) {
    	String messageKeyId = (null);
        // With no content or no key reference there is nothing to decrypt, so no lookup is done.
        if (StringUtils.isBlank(cipher.getContent())
                || cipher.getKey() == null) {
            return (null);
        }
        else {
            // the api key should always hold either its local or
            // server id... if for some reason it doesn't, look up the key
            // and determine which is available!
        	ApiEntity serverKeyApiKey = (cipher.getKey());
        	
        	// look up the record by the server id
        	// check to see that there is a usable keypair
        	if (serverKeyApiKey.getId() == null) {
        		Long keyRefId = getKeyAccess().localId(userId, cipher.getKey());
        		serverKeyApiKey = getKeyAccess().getLink(userId, keyRefId);
        	}

            // A server id is used only when a keypair for it exists in the credential store;
            // otherwise messageKeyId stays null and null is returned.
            if (serverKeyApiKey.getId() != null) {
            	boolean usableKeyPairExists = CredentialStoreSupport.getInstance().keyPairExists(
            			userId,
            			serverKeyApiKey.getId(),
            			CredentialStoreSupport.Target.BOTH);

            	if (usableKeyPairExists) {
            		messageKeyId = serverKeyApiKey.getId();
            	}
            }
            else {
            	// lookup the local id
                Long keyRefId = getKeyAccess().localId(userId, cipher.getKey());
                // With no server id available, the local record's private-key flag decides whether
                // its id is used.
                KeyModel keyModel = getKeyAccess().get(userId, keyRefId);

                if (keyModel != null
                		&& Boolean.TRUE.equals(keyModel.getPrivateKeyExists())) {

                	messageKeyId = (keyModel.getId());
                }
            }
        }

        if (StringUtils.isBlank(messageKeyId)) {
        	messageKeyId = (null);
        	return (null);
        }

        PrivateKey privKey = CredentialStoreSupport.getInstance().loadPrivateKey(
        		userId,
        		messageKeyId,
        		CredentialStoreSupport.Target.BOTH);

        // The records claimed a usable key, yet none was loaded; null is still returned to the
        // caller.
        if (privKey == null) {
        	Log.w(TAG, "Decryption key appears to have gone missing");
        }

        return (privKey);
    }

    public static boolean migrate(
            Connection<EldeNor> connection,
            String userId,
            DeviceModel toDevice,
            KeyModel key) {
        co.eldenor.client.api.KeyOperations keyOperations = getKeyOperations(connection);
        // The device is changed on the passed-in model before the server call, so the caller's
        // object is modified even if the update fails.
        key.setDevice(toDevice);

        // One retry after a connection refresh on NotAuthorizedException; other exceptions
        // propagate.
        try {
            keyOperations.updateKey(getKeyAccess().toParent(key));
        } catch (NotAuthorizedException nae) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            connection.refresh();
            keyOperations.updateKey(getKeyAccess().toParent(key));
        }

        KeyModel saveKeyModel = getKeyAccess().save(userId, key);

        // If the server update succeeded but the local save failed, this throws instead of
        // returning false, so the two sides may disagree.
        if (saveKeyModel == null) {
            throw (new RuntimeException("Failed to save migrated key record"));
        }

        return (true);
    }

    /**
     * Moves the user's unrevoked keys bound to the device
     * <em>sourceDeviceId</em> over to the device tied
     * to the provided <em>targetDeviceId</em>.
     * @param connection
     * @param userId
     * @param sourceDeviceId
     * @param targetDeviceId
     */
    public static boolean migrateAll(
            Connection<EldeNor> connection,
            String userId,
            String sourceDeviceId,
            String targetDeviceId) {
        UserModel ownerModel = getUserAccess().get(userId, userId);
        int migrateCount = 0;

        if (ownerModel == null) {
            Log.w(TAG, "Failed to fetch owner record for key.device update");
            return (false);
        }

        DeviceModel deviceModel = getDeviceAccess().get(userId, targetDeviceId);

        if (deviceModel == null) {
            Log.w(TAG, "Failed to fetch device record for key.device update");
            return (false);
        }

        List<KeyModel> keyModels = getKeyAccess().getUnrevokedByOwner(
                userId,
                ownerModel,
                true,
                true,
                true);

        // Having no unrevoked keys reports false, while finding keys but migrating none of them
        // still reports true.
        if (CollectionUtils.isEmpty(keyModels)) {
            Log.w(TAG, "No unrevoked keys found for userId " + userId);
            return (false);
        }

        for (KeyModel keyModel : keyModels) {
            // Only keys bound to sourceDeviceId move; keys with no device are skipped.
            if (keyModel.getDevice() != null
                    && sourceDeviceId.equals(keyModel.getDevice().getId())) {

                if (migrate(connection, userId, deviceModel, keyModel)) {
                    migrateCount++;
                }
            }
        }

        Log.i(TAG, "Updated " + migrateCount + " key.device records");
        return (true);
    }
}
