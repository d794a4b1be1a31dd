/*
 * Encrypts and decrypts strings with an AES key derived by PBE from a random password and a hex
 * salt. create() makes the password and salt, encrypts the password with an RSA public key from
 * the device credential store, and saves that ciphertext, the salt and the password's SHA-256 hash
 * to connection prefs. load() reads them back, has the credential store decrypt the password and
 * derives the same key. Both factories log a warning and return null when a step reports failure.
 */
package co.eldenor.android.sdk.connection;

import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.prefs.ConnectionStorePrefs;
import co.eldenor.android.sdk.util.StringUtils;

import java.nio.charset.Charset;
import java.security.KeyPair;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.codec.Utf8;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.crypto.util.EncodingUtils;

public final class ConnectionEncryptor implements TextEncryptor {

    private static final String TAG = ConnectionEncryptor.class.getName();

    /**
     * getRandomIv is called with 128 (16 * 8), while doDecrypt takes exactly 16 bytes from the
     * front of the decoded input as the IV.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Changing the iteration count or key length derives a different key, so values stored under
     * the old settings would no longer decrypt.
     */
    private static final int PBE_ITERATIONS = 1024;
    private static final int AES_KEY_LENGTH = 256;

    /**
     * create and load must use the same alias so that load can decrypt the credential create
     * stored.
     */
    private static final String CONNECTION_KEY_ALIAS = "connection";

    /**
     * Derived once in the constructor and reused by every encrypt and decrypt call.
     */
    private final SecretKey mSecretKey;

    /**
     * A private constructor that derives an AES key from a password and a salt
     */
    private ConnectionEncryptor(final String password, final String salt) {
        // The salt is held as hex text in prefs and decoded to raw bytes only here.
        PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray(), Hex.decode(salt), PBE_ITERATIONS, AES_KEY_LENGTH);

        mSecretKey = CryptoSupport.deriveAesKeyFromSpec("PBEWITHSHA256AND256BITAES-CBC-BC", pbeSpec);
    }

    /**
     * Checks only that an encrypted credential is stored; load can still return null when this is
     * true, for a missing salt or a failed decryption.
     */
    public static boolean exists() {
        ConnectionStorePrefs prefs = ConnectionStorePrefs.getInstance();
        String encryptorCredential = prefs.getEncryptorRsaCredential();

        return !StringUtils.isBlank(encryptorCredential);
    }

    public static TextEncryptor load() {
        TextEncryptor encryptor = null;

        ConnectionStorePrefs prefs = ConnectionStorePrefs.getInstance();
        String encryptorCredential = prefs.getEncryptorRsaCredential();

        if (!StringUtils.isBlank(encryptorCredential)) {
            String salt = prefs.getEncryptorSalt();

            if (!StringUtils.isBlank(salt)) {
                // The stored SHA-256 hash of the password is passed with the ciphertext; a blank
                // result counts as failure.
                String decryptedEncryptorCredential = CryptoSupport.decryptRsaBackedCredential("base",
                        CONNECTION_KEY_ALIAS,
                        encryptorCredential,
                        prefs.getEncryptorCredentialHash(), CredentialStoreSupport.Target.DEVICE);

                if (!StringUtils.isBlank(decryptedEncryptorCredential)) {
                    // The same password and salt that create used give the same derived key, so
                    // earlier ciphertext decrypts.
                    encryptor = new ConnectionEncryptor(decryptedEncryptorCredential, salt);
                }
                else {
                    Log.w(TAG, "Failed to decrypt encryptor credential via device store");
                }
            }
            else {
                Log.w(TAG, "Connection encryptor salt not found in prefs");
            }
        }
        else {
            Log.w(TAG, "Connection encryptor credential not found in prefs");
        }

        return encryptor;
    }

    public static TextEncryptor create() {
        TextEncryptor encryptor = null;

        // Each call draws a new password and salt, so the new key differs from any earlier
        // encryptor's key.
        String encryptorCredential = CryptoSupport.getRandomPassword();
        String salt = CryptoSupport.getRandomSalt();

        KeyPair credentialKeyPair = CryptoSupport.generateAndStoreRsaCredentialKeyPair("base",
                CONNECTION_KEY_ALIAS, CredentialStoreSupport.Target.DEVICE);

        if (credentialKeyPair != null && credentialKeyPair.getPublic() != null) {
            // The password is persisted only as RSA-OAEP ciphertext, Base64-encoded with NO_WRAP
            // so it stays on one line.
            byte[] encryptedCredential = CryptoSupport.encryptRsaOaep(encryptorCredential.getBytes(Charset.forName("UTF-8")),
                    credentialKeyPair.getPublic());

            String encryptedEncryptorParam = Base64.encodeToString(encryptedCredential, Base64.NO_WRAP);
            String encryptorCredentialHash = CryptoSupport.sha256(encryptorCredential);

            // The encryptor is discarded if save fails, so a caller never holds a key that load
            // could not rebuild.
            encryptor = new ConnectionEncryptor(encryptorCredential, salt);

            if (!save(encryptedEncryptorParam, salt, encryptorCredentialHash)) {
                Log.w(TAG, "Failed to store encryptor details");
                encryptor = null;
            }
        }
        else {
            Log.w(TAG, "Failed to generate and store RSA keypair for encryptor parameter encoding");
        }

        return encryptor;
    }

    private static boolean save(String encryptorCredential, String salt, String credentialHash) {
        ConnectionStorePrefs prefs = ConnectionStorePrefs.getInstance();

        boolean success = true;

        // All three setters run even after one fails, so each failure is logged.
        if (!prefs.setEncryptorSalt(salt)) {
            Log.w(TAG, "Failed to store encryptor salt");
            success = false;
        }
        if (!prefs.setEncryptorCredentialHash(credentialHash)) {
            Log.w(TAG, "Failed to store encryptor credential hash");
            success = false;
        }
        if (!prefs.setEncryptorRsaCredential(encryptorCredential)) {
            Log.w(TAG, "Failed to store encryptor credential");
            success = false;
        }

        // Clearing all three values leaves no partial state for exists() or load(); the results of
        // these clearing calls are not checked.
        if (!success) {
            // Rollback
            prefs.setEncryptorSalt(null);
            prefs.setEncryptorCredentialHash(null);
            prefs.setEncryptorRsaCredential(null);
        }

        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encrypt(final String data) {
        return doEncrypt(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String decrypt(final String encryptedData) {
        String decrypted = null;
        try {
            // Any exception from hex decoding or decryption is logged and turned into a null
            // result; encrypt has no such guard.
            decrypted = doDecrypt(encryptedData);
        } catch (Exception e) {
            Log.w(TAG, "ConnectionStore key decrypt failed", e);
        }
        return decrypted;
    }

    /**
     * Method to perform AES encryption with a random IV on the input data
     *
     * @param data the data to be encrypted
     * @return a hex-encoded string of the IV followed by the encrypted bytes
     */
    private String doEncrypt(final String data) {
        // A fresh IV per call makes equal plaintexts encrypt to different outputs.
        final byte[] iv = CryptoSupport.getRandomIv(IV_LENGTH * 8);

        final byte[] clearTextBytes = Utf8.encode(data);
        final byte[] encryptedBytes = CryptoSupport.encryptBytes(mSecretKey, clearTextBytes, iv);
        final byte[] ivAndEncryptedMessageBytes = EncodingUtils.concatenate(iv, encryptedBytes);

        // Example: a 16-byte IV plus 32 bytes of ciphertext gives 96 hex characters, and the first
        // 32 of them are the IV.
        return new String(Hex.encode(ivAndEncryptedMessageBytes));
    }

    /**
     * Method to perform AES decryption on the input data
     *
     * @param hexEncryptedData the hex-encoded string of the IV followed by the encrypted bytes
     * @return a decrypted string
     */
    private String doDecrypt(final String hexEncryptedData) {
        final byte[] hexEncryptedDataAsBytes = Hex.decode(hexEncryptedData);
        // This mirrors doEncrypt's layout: the IV comes first, and the rest is ciphertext.
        final byte[] iv = EncodingUtils.subArray(hexEncryptedDataAsBytes, 0, IV_LENGTH);
        final byte[] ivEncryptedDataBytes = EncodingUtils.subArray(hexEncryptedDataAsBytes, iv.length, hexEncryptedDataAsBytes.length);

        return Utf8.decode(CryptoSupport.decryptBytes(mSecretKey, ivEncryptedDataBytes, iv));
    }
}
