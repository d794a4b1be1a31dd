package co.eldenor.android.sdk.database;

import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.prefs.SqlCipherPrefs;
import co.eldenor.android.sdk.util.StringUtils;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages per-user encrypted local database access.
 */
public final class SqlCipherSupport {

    /**
     * Tag for every log line in this class; several of those lines include the user ID.
     */
    private static final String TAG = SqlCipherSupport.class.getName();

    // Recovered database passwords, keyed by user ID
    private static final Map<String, String> DB_PASSWORD_CACHE = new HashMap<>();

    private SqlCipherSupport() {
        // Not meant to be instantiated
    }

    /**
     * Returns password for use by SQLCipher in encrypting/decrypting local
     * user database access
     *
     * @param userId          EldeNor Online user ID
     * @param userCredential  User's EldeNor Online password
     * @return password for use with SQLCipher, or null if it can't be recovered
     */
    public static String getDbPassword(String userId, String userCredential) {
        if ("base".equals(userId)) {
            // This is a special case, the placeholder base database is not
            // encrypted, so a blank string password is returned.
            return "";
        } else {
            // Cached passwords skip the stored-hash lookup and all keystore work. An entry stays
            // until the process ends, because nothing in this class removes it.
            if (DB_PASSWORD_CACHE.containsKey(userId)) {
                return DB_PASSWORD_CACHE.get(userId);
            }
        }

        // With no stored hash, none of the recovery paths can check a result, so the method
        // returns null before touching any store.
        String hash = SqlCipherPrefs.getInstance().getCredentialHash(userId);

        if (hash == null) {
            Log.d(TAG, "No db password found for user " + userId);
            return null;
        }

        // Try the managed credential store first, then the device store
        String dbPassword = getDbPasswordViaManagedStore(userId, hash);

        if (dbPassword != null) {
            Log.d(TAG, "Retrieved db password via managed credential store");
            DB_PASSWORD_CACHE.put(userId, dbPassword);
            return dbPassword;
        }

        dbPassword = getDbPasswordViaDeviceStore(userId, hash);

        if (dbPassword != null) {
            Log.d(TAG, "Retrieved db password via device credential store");
            DB_PASSWORD_CACHE.put(userId, dbPassword);
            return dbPassword;
        }

        // Both keystores have failed here. Only the user's own password can still recover the db
        // password, so a blank one ends the attempt.
        if (StringUtils.isBlank(userCredential)) {
            Log.w(TAG, "Keystore credential lost and user password argument is blank");
            return null;
        }

        // If we couldn't get at the db password using the keystores,
        // try decrypting via password-derived key
        dbPassword = getDbPasswordViaDerivedKey(userId, userCredential);

        // A derived-key result is cached and returned only after replaceLostKeyStore checks it
        // against the stored hash. A wrong user password can decrypt to junk, and that must not be
        // handed to SQLCipher.
        if (!StringUtils.isBlank(dbPassword)) {
            // Recreate the device keystore entry from the recovered database
            // password once it has been verified against the stored hash.
            if (replaceLostKeyStore(userId, dbPassword)) {
                Log.d(TAG, "Retrieved and recovered db credential via derived key");
                DB_PASSWORD_CACHE.put(userId, dbPassword);
                return dbPassword;
            } else {
                Log.w(TAG, "Keystore credential lost and password-derived credential incorrect");
            }
        }

        // Neither keystore type could return the db credential and there was
        // not a valid user password provided in order to decrypt with a
        // password-derived AES key.  The database is likely irrevocably lost.
        Log.e(TAG, "Database password appears to have been lost!");

        return null;
    }

    /**
     * Generates new random database password and stores it in the device
     * and managed keystores.
     *
     * @param userId     EldeNor Online user ID
     * @return true on success, false on error
     */
    public static boolean initDbPassword(String userId) {
        // Order matters here. The hash is saved before either keystore, and every read path needs
        // it to verify what it decrypts.
        String dbPassword = CryptoSupport.getRandomPassword();
        String hash = CryptoSupport.sha256(dbPassword);

        if (hash == null) {
            // Fatal error
            Log.w(TAG, "Failed to hash generated db password");
            return false;
        }

        // Store password hash for subsequent verification
        if (!SqlCipherPrefs.getInstance().setCredentialHash(userId, hash)) {
            Log.w(TAG, "Failed to hash generated db password");
            return false;
        }

        if (!storeDbPasswordViaDeviceStore(userId, dbPassword)) {
            Log.w(TAG, "Failed to store db credential in device store");
            return false;
        }

        if (!storeDbPasswordViaManagedStore(userId, dbPassword)) {
            Log.w(TAG, "Failed to store db credential in managed store");
            return false;
        }

        // Cache the db password
        DB_PASSWORD_CACHE.put(userId, dbPassword);

        return true;
    }

    private static String getDbPasswordViaManagedStore(String userId, String hash) {
        return getDbPasswordViaCredentialStore(userId,
                                               SqlCipherPrefs.getInstance().getManagedRsaCredential(userId),
                                               hash,
                                               CredentialStoreSupport.Target.MANAGED);
    }

    private static String getDbPasswordViaDeviceStore(String userId, String hash) {
        return getDbPasswordViaCredentialStore(userId,
                                               SqlCipherPrefs.getInstance().getRsaCredential(userId),
                                               hash,
                                               CredentialStoreSupport.Target.DEVICE);
    }

    /**
     * Shared read path for both stores. It returns null both when nothing is stored and when
     * decryption fails or gives a blank string, so callers can simply fall through to the next
     * store.
     */
    private static String getDbPasswordViaCredentialStore(String userId, String storedCredential, String hash, CredentialStoreSupport.Target target) {
        if (StringUtils.isBlank(storedCredential)) {
            Log.d(TAG, "Database credential not found in " + target.toString() + " store prefs for user: " + userId);
            return null;
        }

        // The user ID is passed twice, as the same two key-entry arguments used by every keystore
        // call in this class.
        String dbPassword = CryptoSupport.decryptRsaBackedCredential(userId, userId, storedCredential, hash, target);

        if (StringUtils.isBlank(dbPassword)) {
            Log.w(TAG, "Failed to decrypt db credential via " + target.toString() + " store for user: " + userId);
            return null;
        }

        return dbPassword;
    }

    /**
     * Needs all three prefs values: ciphertext, salt and IV. If any one is blank, or any fails
     * Base64 decoding, the method returns null without trying a decrypt.
     */
    private static String getDbPasswordViaDerivedKey(String userId, String userCredential) {
        String base64Encoded = SqlCipherPrefs.getInstance().getAesCredential(userId);

        if (StringUtils.isBlank(base64Encoded)) {
            Log.w(TAG, "Derived db credential not found in prefs for user: " + userId);
            return null;
        }

        String base64EncodedSalt = SqlCipherPrefs.getInstance().getAesCredentialSalt(userId);

        if (StringUtils.isBlank(base64EncodedSalt)) {
            Log.w(TAG, "Derived db credential salt not found in prefs for user: " + userId);
            return null;
        }

        String base64EncodedIv = SqlCipherPrefs.getInstance().getAesCredentialIv(userId);

        if (StringUtils.isBlank(base64EncodedIv)) {
            Log.w(TAG, "Derived db credential iv not found in prefs for user: " + userId);
            return null;
        }

        byte[] credentialBytes;
        byte[] salt;
        byte[] iv;

        try {
            credentialBytes = Base64.decode(base64Encoded, Base64.NO_WRAP);
            salt = Base64.decode(base64EncodedSalt, Base64.NO_WRAP);
            iv = Base64.decode(base64EncodedIv, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Failed to decrypt db credential via derived key for user: " + userId, e);
            return null;
        }

        String dbPassword = decryptDbPasswordViaDerivedKey(userId, userCredential, salt, iv, credentialBytes);

        if (StringUtils.isBlank(dbPassword)) {
            Log.w(TAG, "Failed to decrypt db credential via derived key for user: " + userId);
            return null;
        }

        return dbPassword;
    }

    private static boolean storeDbPasswordViaDeviceStore(String userId, String dbPassword) {
        PublicKey publicKey = null;

        CredentialStoreSupport.Target target = CredentialStoreSupport.Target.DEVICE;

        // The keypair is created only when it is missing. If an entry exists but its public key
        // can't be loaded, this method returns false rather than regenerating it.
        if (!CredentialStoreSupport.getInstance().keyPairExists(userId, userId, target)) {
            // Generate new keys
            Log.d(TAG, "Generating new db credential RSA keypair in device store");
            KeyPair keyPair = CryptoSupport.generateAndStoreRsaCredentialKeyPair(userId, userId, target);

            if (keyPair != null) {
                publicKey = keyPair.getPublic();
            }
        } else {
            Log.d(TAG, "Loading existing RSA keypair from device store");
            publicKey = CredentialStoreSupport.getInstance().loadPublicKey(userId, userId, target);
        }

        if (publicKey == null) {
            Log.w(TAG, "Public key entry not found in device keystore for user: " + userId);
            return false;
        }

        // Encrypt the database password with the RSA public key and store
        // the result in prefs
        String encryptedDbCredential = Base64.encodeToString(
                CryptoSupport.encryptRsaOaep(dbPassword.getBytes(Charset.forName("UTF-8")), publicKey),
                Base64.NO_WRAP
        );

        if (!SqlCipherPrefs.getInstance().setRsaCredential(userId, encryptedDbCredential)) {
            Log.w(TAG, "Failed to store db credential in device store prefs for user: " + userId);
            return false;
        }

        Log.d(TAG, "Stored db password via device keystore");

        return true;
    }

    /**
     * Initializes and stores the RSA keypair entry and encrypted database
     * credential in the managed credential store.
     *
     * @return true on success, false on error
     */
    public static boolean initManagedSqlCipherPassword(String userId, String userCredential) {
        // Any stored managed credential, even an empty one, counts as already initialized; the
        // check is only for null.
        String dbCredential = SqlCipherPrefs.getInstance().getManagedRsaCredential(userId);

        if (dbCredential != null) {
            return true;
        }

        // This may go through the derived-key path, which is why the user's password is passed
        // along.
        dbCredential = getDbPassword(userId, userCredential);

        if (dbCredential == null) {
            Log.w(TAG, "Failed to fetch db credential for managed store protection");
            return false;
        }

        if (!storeDbPasswordViaManagedStore(userId, dbCredential)) {
            Log.w(TAG, "Failed to store db credential in managed store");
            return false;
        }

        return true;
    }

    private static boolean storeDbPasswordViaManagedStore(String userId, String dbCredential) {
        PublicKey publicKey = null;

        CredentialStoreSupport.Target target = CredentialStoreSupport.Target.MANAGED;

        if (CredentialStoreSupport.getInstance().keyPairExists(userId, userId, target)) {
            // Load existing keys
            Log.d(TAG, "Loading existing RSA keypair from managed store for SQLCipher db access");
            publicKey = CredentialStoreSupport.getInstance().loadPublicKey(userId, userId, target);

            // Unlike the device store, a managed entry whose public key won't load is deleted and
            // then regenerated below.
            if (publicKey == null) {
                Log.w(TAG, "Failed to load existing RSA keypair from managed store, creating a new entry...");
                CredentialStoreSupport.getInstance().deleteKeyPair(userId, userId, target);
            }
        }

        if (publicKey == null) {
            // Generate new keys
            Log.d(TAG, "Generating new RSA keypair in managed store for SQLCipher db access");
            KeyPair keyPair = CryptoSupport.generateAndStoreRsaCredentialKeyPair(userId, userId, target);

            if (keyPair != null) {
                publicKey = keyPair.getPublic();
            }
        }

        if (publicKey == null) {
            Log.w(TAG, "Failed to look up or generate keypair in managed store for user " + userId);
            return false;
        }

        // Encrypt the database password with the RSA public key and store
        // the result in prefs
        String encryptedDbCredential = Base64.encodeToString(
                CryptoSupport.encryptRsaOaep(dbCredential.getBytes(Charset.forName("UTF-8")), publicKey),
                Base64.NO_WRAP
        );

        if (!SqlCipherPrefs.getInstance().setManagedRsaCredential(userId, encryptedDbCredential)) {
            Log.w(TAG, "Failed to store managed RSA database credential in prefs for user " + userId);
            return false;
        }

        return true;
    }

    /**
     * Replaces lost keystore entry after the database credential has been
     * recovered via the password-derived key.
     *
     * NOTE: This method assumes that the value of the credential argument
     * has been retrieved (decrypted) with the device's stored AES credential
     * and therefore should be able to be verified against this device's stored
     * credential hash, and can be used to recreate the device keystore RSA
     * entry.
     *
     * @param userId EldeNor Online user ID
     * @param dbCredential User's local database credential
     * @return true on success, false on error
     */
    private static boolean replaceLostKeyStore(String userId, String dbCredential) {
        // The hash check must come before the device store is rewritten. Otherwise a wrongly
        // decrypted password would replace the entry and could no longer be detected.
        if (!verifyDerivedPassword(userId, dbCredential)) {
            Log.w(TAG, "Failed to access db with derived credential");
            return false;
        }

        if (!storeDbPasswordViaDeviceStore(userId, dbCredential)) {
            Log.w(TAG, "Failed to store replacement db credential via device store");
            return false;
        }

        Log.d(TAG, "Updated db password via derived key on password change");

        return true;
    }

    /**
     * Verifies that the given db credential matches the stored credential
     * hash.  This can be used to determine that the credential recovered
     * using a derived key was decrypted appropriately.
     *
     * @param userId EldeNor Online user ID
     * @param userPassword device local or managed db credential
     * @return true on success, false on error
     */
    private static boolean verifyDerivedPassword(String userId, String userPassword) {
        String hash = SqlCipherPrefs.getInstance().getCredentialHash(userId);

        if (StringUtils.isBlank(hash)) {
            Log.w(TAG, "Failed to locate stored db credential hash in prefs");
            return false;
        }

        return CryptoSupport.validateCredentialAgainstHash(userPassword, hash);
    }

    private static String decryptDbPasswordViaDerivedKey(String userId,
                                                         String userCredential,
                                                         byte[] salt,
                                                         byte[] iv,
                                                         byte[] credentialBytes) {
        // The AES key is derived from the user's password and the stored salt on every call.
        byte[] dbPasswordBytes = CryptoSupport.decryptBytes(
                CryptoSupport.deriveAesKeyFromPassword(userCredential.toCharArray(), salt),
                credentialBytes, iv);

        if (dbPasswordBytes == null) {
            Log.w(TAG, "Failed to decrypt db credential from derived key for user: " + userId);
            return null;
        }

        String dbPassword = new String(dbPasswordBytes, Charset.forName("UTF-8"));

        return dbPassword;
    }
}
