package co.eldenor.android.sdk.crypto;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Crypto primitives to support EldeNor security operations.
 *
 */
public final class CryptoSupport {
    private static final String TAG = CryptoSupport.class.getCanonicalName();

    // Generate symmetric keys using AES
    public static final String SYMMETRIC_KEY_ALGO = "AES";
    // Generate 256-bit symmetric keys
    public static final int SYMMETRIC_KEY_SIZE = 256;
    // Encrypted with a 128-bit IV (block size of AES)
    public static final int SYMMETRIC_BLOCK_SIZE = 128;

    // Generate asymmetric keys using RSA
    public static final String ASYMMETRIC_KEY_ALGO = "RSA";
    // Generate 2048-bit asymmetric keys
    public static final int ASYMMETRIC_KEY_SIZE = 2048;

    // Algorithm identifier for the cipher used to encrypt content, "id-RSAES-OAEP"
    public static final String CIPHER_ALGO_RSAES_OAEP_IDENTIFIER = "1.2.840.113549.1.1.7";

    // Algorithm identifier for the message cipher that follows content, "id-aes256-CBC"
    public static final String MESSAGE_ALGO_AES_256_CBC = "2.16.840.1.101.3.4.1.42";

    // Generate cryptographically secure hashes with SHA-256
    public static final String SECURE_HASH_ALGO = "SHA-256";

    // Use OAEP padding with the RSA asymmetric cipher
    public static final String RSA_ECB_OAEP = "RSA/ECB/OAEPwithSHA-1andMGF1Padding";
    public static final String RSA_ECB_NO_PADDING = "RSA/ECB/NoPadding";

    // 256-bit key from 20k iterations of PBKDF2 with HmacSHA1
    public static final String DERIVED_KEY_ALGO = "PBKDF2WithHmacSHA1";
    public static final int DERIVED_KEY_BASE_ITERS = 20000;
    public static final int DERIVED_KEY_SIZE = 256;

    // Use self-signed certificates with a common name of "EldeNor Android Client Certificate",
    // valid for 20 years
    public static final String CERT_COMMON_NAME = "EldeNor Android Client Certificate";
    public static final int CERT_VALID_YEARS = 20;

    // Use SHA256withRSA signatures for certificate signing requests; the CSR digest follows the
    // signature algorithm
    public static final String CERT_SIGNING_ALGO = "SHA256withRSA";

    public static final int SECURE_PASSWORD_BITS = 130;
    public static final int SECURE_SALT_BITS = 64;

    public static final int SECURE_PASSWORD_MIN_LENGTH = 20;
    public static final int SECURE_SALT_MIN_LENGTH = 12;

    public static final int SECURE_SALT_LENGTH = 16;

    public static final int BITS_PER_BYTE = 8;

    public static final int RADIX_ALPHANUM = 32;
    public static final int RADIX_HEX = 16;

    private CryptoSupport() { }

    public static class SecureRandomHolder {
        /**
         * A single SecureRandom is created lazily, when the holder class is first loaded, and is
         * then shared by every caller in this class.
         */
        private static final SecureRandom SECURE_RANDOM = new SecureRandom();
        private SecureRandomHolder() { }
    }

    private static SecureRandom getSecureRandom() {
        return SecureRandomHolder.SECURE_RANDOM;
    }

    /**
     * Calculates the hash value of a password.
     *
     * @param text password
     * @return hashed password
     */
    public static String sha256(final String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(SECURE_HASH_ALGO);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
            // Callers get null instead of a hash when SHA-256 is unavailable.
            // validateCredentialAgainstHash treats that null as a failed match.
            return null;
        }
        md.reset();

        StringBuilder buf = new StringBuilder();
        // Hashing always uses UTF-8 bytes, so the hash does not depend on the platform default
        // charset. A null text throws NullPointerException here.
        byte hash[] = md.digest(text.getBytes(Charset.forName("UTF-8")));
        for (byte b : hash) {
            // Adding 0x100 forces a three-digit hex string, so substring(1) keeps exactly two
            // digits with the leading zero. Example: byte 0x0a gives 0x10a, "10a", then "0a". The
            // 32-byte SHA-256 digest therefore always yields 64 lowercase hex characters.
            buf.append(Integer.toString((b & 0xff) + 0x0100, RADIX_HEX).substring(1));
        }
        return buf.toString();
    }

    /**
     * Gets an empty AES initialization vector for the given block size.
     *
     * @param blockSize Block size (in bits)
     * @return Empty initialization vector
     */
    public static byte[] getEmptyIv(final int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("blockSize argument must be greater than zero");
        }
        // The length is blockSize / 8, rounded down. Example: 128 gives 16 bytes, and a blockSize
        // from 1 to 7 gives an empty array.
        int len = blockSize / BITS_PER_BYTE;
        byte[] iv = new byte[len];
        // A new Java byte array already holds zeros, so this loop does not change the result.
        for (int i = 0; i < len; i++) {
            iv[i] = (byte) 0;
        }
        return iv;
    }

    /**
     * Gets a random initialization vector of the given length.
     *
     * @param length IV length (in bits)
     * @return Random initialization vector
     */
    public static byte[] getRandomIv(final int length) {
        // The bit length is divided by 8 and rounded down. Example: 128 gives 16 bytes, and a
        // length below 8 makes getRandomBytes throw IllegalArgumentException.
        return getRandomBytes(length / BITS_PER_BYTE);
    }

    /**
     * Generates a cryptographically-secure sequence of random bytes.
     *
     * @param length number of bytes
     * @return random byte array
     */
    public static byte[] getRandomBytes(final int length) {
        // Zero or a negative length is rejected before any allocation, so the caller always
        // receives at least one random byte.
        if (length <= 0) {
            throw new IllegalArgumentException("length argument must be greater than zero");
        }
        SecureRandom rg = getSecureRandom();
        byte[] bytes = new byte[length];
        rg.nextBytes(bytes);

        return bytes;
    }

    /**
     * Returns a pseudo-random alphanumeric password of at least SECURE_PASSWORD_MIN_LENGTH
     * characters.
     *
     * @return random password
     */
    public static String getRandomPassword() {
        SecureRandom rand = getSecureRandom();
        String pw;
        do {
            // A 130-bit random value in base 32 has at most 26 digits. Values with many leading
            // zero bits print shorter, so the loop redraws until the result has at least 20
            // characters. The output uses digits and the lowercase letters a to v.
            pw = new BigInteger(SECURE_PASSWORD_BITS, rand).toString(RADIX_ALPHANUM);
        } while (pw.length() < SECURE_PASSWORD_MIN_LENGTH);

        return pw;
    }

    /**
     * Returns a psuedo-random hexadecimal salt of at least SECURE_SALT_MIN_LENGTH, zero-padded to
     * SECURE_SALT_LENGTH.
     *
     * @return random salt
     */
    public static String getRandomSalt() {
        SecureRandom rand = getSecureRandom();
        String salt;
        do {
            // A 64-bit value in hex has at most 16 digits. Draws shorter than 12 digits are
            // rejected, which means values below 16^11 are redrawn.
            salt = new BigInteger(SECURE_SALT_BITS, rand).toString(RADIX_HEX);
        } while (salt.length() < SECURE_SALT_MIN_LENGTH);

        // Left-padding with zeros makes every returned salt exactly 16 hex characters. Example: an
        // accepted 13-digit draw gets three leading zeros.
        if (salt.length() < SECURE_SALT_LENGTH) {
            for (int i = salt.length(); i < SECURE_SALT_LENGTH; i++) {
                salt = "0" + salt;
            }
        }

        return salt;
    }

    /**
     * Validates that we can process the algorithm of an arriving message. The record must
     * specify AES-256 in CBC mode, or the RSAES-OAEP cipher.
     *
     * @param algo algorithm identifier
     * @return true if we can process this message, false otherwise
     */
    public static boolean validateMessageAlgorithm(final String algo) {
        // Only AES-256-CBC and RSAES-OAEP identifiers are accepted, and these are compared as
        // exact strings. Blank or unknown identifiers return false after a warning.
        if (StringUtils.isBlank(algo)) {
            Log.w(TAG, "Message algorithm field is blank -- unable to decrypt");
            return false;
        } else if (MESSAGE_ALGO_AES_256_CBC.equals(algo)) {
            // We're golden, we can handle this sort of message
            return true;
        } else if (CIPHER_ALGO_RSAES_OAEP_IDENTIFIER.equals(algo)) {
            // Accepted, but with a warning
            Log.w(TAG, "Message uses a cipher algorithm -- proceeding with trepidation");
            return true;
        }
        Log.w(TAG, "Unable to decrypt: unsupported message algorithm: " + algo);
        return false;
    }

    /**
     * Instantiates a Java object containing the public key read from the given bytes (DER encoded,
     * including preamble and subject key info).
     *
     * @param subjectPublicKeyInfo DER-encoded public key data
     * @param algo public key algorithm (i.e. RSA)
     * @return initialized public key object
     */
    public static PublicKey pubKeyFromSubjectPublicKeyInfoBytes(final byte[] subjectPublicKeyInfo,
            final String algo) {

        try {
            // The bytes must be a DER-encoded SubjectPublicKeyInfo structure. Bad bytes or an
            // unknown algorithm are logged and return null.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(subjectPublicKeyInfo);
            KeyFactory keyFactory = KeyFactory.getInstance(algo);
            return keyFactory.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key spec", e);
        }
        return null;
    }

    /**
     * Returns a Java cipher object for the given parameters.
     *
     * @param algo     algorithm (see {@link #SYMMETRIC_KEY_ALGO})
     * @param opmode   Cipher operation mode
     * @param key      symmetric key (see {@link #SYMMETRIC_KEY_SIZE})
     * @param iv       Initialization vector (see {@link #SYMMETRIC_BLOCK_SIZE})
     * @return configured cipher
     */
    private static Cipher getSymmetricKeyCipher(final String algo,
                                                final int opmode,
                                                final SecretKey key,
                                                final byte[] iv) {
        // The IV must be exactly 16 bytes, one AES block. A null IV or any other length fails
        // before a Cipher is created, so callers see one clear error instead of a
        // provider-specific one.
        if (iv == null || iv.length * BITS_PER_BYTE != SYMMETRIC_BLOCK_SIZE) {
            throw new IllegalArgumentException("128-bit iv required");
        }
        // CBC mode with PKCS7 padding is fixed here for every symmetric operation. Only the base
        // algorithm name comes from the caller.
        String cipherAlgo = algo + "/CBC/PKCS7Padding";

        Cipher cipher;
        try {
            // A missing algorithm is reported as a bad argument because the name comes from the
            // caller. A missing padding mode is reported as a state problem because the padding is
            // fixed in this class.
            cipher = Cipher.getInstance(cipherAlgo);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Algorithm not found", e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException("Padding mode not found", e);
        }
        try {
            cipher.init(opmode, key, new IvParameterSpec(iv));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Invalid algorithm parameter", e);
        }
        return cipher;
    }

    /**
     * Encrypts a plaintext string using the specified key and IV using AES-256/CBC/PKCS7Padding.
     * The plaintext string is converted into bytes using UTF8 encoding.  The resulting ciphertext
     * is encoded as a Base64 string without line wraps.
     *
     * @param key       symmetric key
     * @param plaintext string to encrypt
     * @param iv        initialization vector
     * @return encoded ciphertext
     */
    public static String encryptString(final SecretKey key, final String plaintext,
                                       final byte[] iv) {

        // Blank plaintext, including whitespace-only text, returns null rather than ciphertext.
        // decryptString maps blank input to "" instead, so a blank value does not survive a round
        // trip unchanged.
        if (StringUtils.isBlank(plaintext)) {
            // Blank plaintext yields null
            return null;
        }
        try {
            // Plaintext is always UTF-8 encoded. The Base64 output uses NO_WRAP so that it
            // contains no line breaks.
            return Base64.encodeToString(encryptBytes(key, plaintext.getBytes("UTF8"), iv),
                                         Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding", e);
            return null;
        }
    }

    /**
     * Encrypt a set of bytes using the specified key and IV using AES-256/CBC/PKCS7Padding.
     * EncryptString() above builds on this to encode data into a Base64-encoded string.
     *
     * Usage:
     *
     *      SecretKey key = generateSymmetricKey();
     *      byte[] iv = getRandomIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
     *      byte[] plaintext = new String("test").getBytes("UTF8");
     *      byte[] ciphertext = encryptBytes(key, plaintext, iv);
     *
     * @param key Cryptographic key
     * @param plaintext Plaintext bytes
     * @param iv initialization vector
     * @return cipher text bytes
     */
    public static byte[] encryptBytes(final SecretKey key, final byte[] plaintext,
                                      final byte[] iv) {

        Cipher cipher = getSymmetricKeyCipher(SYMMETRIC_KEY_ALGO, Cipher.ENCRYPT_MODE, key, iv);
        return invokeCipher(cipher, plaintext);
    }

    /**
     * Decrypts a base64-encoded ciphertext. See {@link #encryptString(SecretKey, String, byte[])}
     * above for encoding details.
     *
     * @param key      Symmetric key
     * @param base64ciphertext Base64-encoded ciphertext
     * @param iv       Initialization vector
     * @return decrypted string
     */
    public static String decryptString(final SecretKey key, final String base64ciphertext,
                                       final byte[] iv) {

        // Blank ciphertext returns an empty string without running the cipher.
        if (StringUtils.isBlank(base64ciphertext)) {
            // Blank ciphertext yields an empty string
            return "";
        }
        byte[] bytes = decryptBytes(key, Base64.decode(base64ciphertext, Base64.NO_WRAP), iv);
        // The decrypted bytes are decoded with the platform default charset, not the UTF-8 used by
        // encryptString. The two match only where the default charset is UTF-8.
        return (bytes == null) ? null : new String(bytes);
    }

    /**
     * Decrypt the given ciphertext using AES-256/CBC/PKCS7Padding.
     *
     * @param key        symmetric key -- see {@link #deriveAesKeyFromPassword(char[], byte[])}
     * @param ciphertext cipher text
     * @param iv         cipher-block-chaining initialization vector
     * @return plain text
     */
    public static byte[] decryptBytes(final SecretKey key, final byte[] ciphertext,
                                      final byte[] iv) {

        Cipher cipher = getSymmetricKeyCipher(SYMMETRIC_KEY_ALGO, Cipher.DECRYPT_MODE, key, iv);
        return invokeCipher(cipher, ciphertext);
    }

    /**
     * Invokes the given cipher with the given bytes (for the purpose of "doFinal").
     *
     * @param cipher configured cipher
     * @param bytes  byte data in accordance with the configured mode (encrypt vs decrypt)
     * @return  processed data (ciphertext if encrypting, plaintext if decrypting)
     */
    private static byte[] invokeCipher(final Cipher cipher, final byte[] bytes) {

        byte[] result;
        try {
            // A wrong key or IV usually shows up as BadPaddingException on decryption. It is
            // rethrown as IllegalArgumentException, which is unchecked, so callers do not get a
            // null back.
            result = cipher.doFinal(bytes);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalArgumentException("Failed to invoke cipher: illegal block size", e);
        } catch (BadPaddingException e) {
            throw new IllegalArgumentException("Failed to invoke cipher: bad padding", e);
        }
        return result;
    }

    /**
     * Generates an asymmetric key pair with the given parameters.
     *
     * @return generated key pair
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static KeyPair generateKeyPair(final String alias, final String algo, final int keySize,
                                          final String provider) {

        KeyPairGenerator keyPairGenerator;
        try {
            // A named provider is used only when an alias is also given. With no alias, the
            // provider is ignored and the default generator is used.
            if (provider != null && alias != null) {
                keyPairGenerator = KeyPairGenerator.getInstance(algo, provider);
            } else {
                keyPairGenerator = KeyPairGenerator.getInstance(algo);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
            return null;
        } catch (NoSuchProviderException e) {
            Log.e(TAG, "Provider not found", e);
            return null;
        }

        // The keystore spec path runs only for the "AndroidKeyStore" provider with an alias. It
        // needs an application context from EldeNorOrm and the Jelly Bean MR2 API.
        if (alias != null && "AndroidKeyStore".equals(provider)) {
            // Use the JELLY_BEAN_MR2 keystore generation method
            Calendar cal = Calendar.getInstance();
            Date begin = cal.getTime();
            // The key's certificate is valid from now until now plus CERT_VALID_YEARS, which is 20
            // years. Its serial number is fixed at 1.
            cal.add(Calendar.YEAR, CERT_VALID_YEARS);
            Date end = cal.getTime();
            BigInteger serial = BigInteger.valueOf(1L);
            X500Principal subject = new X500Principal("CN=".concat(CERT_COMMON_NAME));
            KeyPairGeneratorSpec.Builder specBuilder =
                    new KeyPairGeneratorSpec.Builder(EldeNorOrm.context());
            try {
                keyPairGenerator.initialize(specBuilder.setAlias(alias).setStartDate(begin)
                                                .setEndDate(end).setSerialNumber(serial)
                                                .setSubject(subject).setKeySize(keySize).build());
            } catch (InvalidAlgorithmParameterException e) {
                Log.e(TAG, "Failed to initialize new keypair generator using custom spec", e);
                return null;
            }
        } else {
            // Use classic generator
            keyPairGenerator.initialize(keySize);
        }

        KeyPair keyPair;
        try {
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to generate key pair", e);
            return null;
        }
        return keyPair;
    }

    /**
     * Generates a symmetric Java key with the default key size.
     *
     * @return initialized symmetric key
     */
    public static SecretKey generateSymmetricKey() {
        return generateSymmetricKey(SYMMETRIC_KEY_SIZE);
    }

    /**
     * Generates a symmetric Java key with the given key size.
     *
     * @param keySize key size in bits
     * @return initialized symmetric key
     */
    private static SecretKey generateSymmetricKey(final int keySize) {
        KeyGenerator keygen;
        try {
            keygen = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGO);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Algorithm not found", e);
            return null;
        }
        // keySize is in bits. For AES it must be 128, 192 or 256, or init throws
        // InvalidParameterException.
        keygen.init(keySize);

        return keygen.generateKey();
    }

    /**
     * Generates symmetric key from a password and salt using the default key algorithm,
     * see {@link #DERIVED_KEY_ALGO}.
     *
     * @param password User password
     * @param salt     Password salt
     * @return symmetric key
     */
    public static SecretKey deriveAesKeyFromPassword(final char[] password, final byte[] salt) {
        // PBKDF2 runs 20000 iterations and produces a 256-bit output, which is used directly as
        // the AES-256 key. Changing the iteration count or the key size changes every derived key,
        // so data encrypted under the old values could no longer be decrypted.
        KeySpec spec = new PBEKeySpec(password, salt, DERIVED_KEY_BASE_ITERS, DERIVED_KEY_SIZE);
        return deriveAesKeyFromSpec(DERIVED_KEY_ALGO, spec);
    }

    /**
     * Generates a symmetric AES key from the given key specification.
     *
     * @param algo      algorithm name
     * @param keySpec   key spec
     * @return AES key
     */
    public static SecretKey deriveAesKeyFromSpec(final String algo, final KeySpec keySpec) {
        SecretKeyFactory keyFactory = getSecretKeyFactory(algo);

        byte[] rawKeyBytes;
        try {
            rawKeyBytes = keyFactory.generateSecret(keySpec).getEncoded();
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid key spec", e);
        }
        // The PBKDF2 output bytes are rewrapped as a plain AES key. The key object that the
        // factory produced is tagged with the PBKDF2 algorithm, which an AES cipher may not
        // accept.
        return new SecretKeySpec(rawKeyBytes, SYMMETRIC_KEY_ALGO);
    }

    /**
     * Returns a secret key factory with the given algorithm.
     *
     * @param algo algorithm
     * @return secret key factory for the given algorithm
     */
    private static SecretKeyFactory getSecretKeyFactory(final String algo) {
        try {
            return SecretKeyFactory.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Algorithm not found", e);
        }
    }

    /**
     * Generates a certificate signing request for the specified entity with the given asymmetric
     * key pair.
     *
     * @param keyPair asymmetric key pair
     * @return PKCS#10 Certificate Signing Request
     */
    public static PKCS10CertificationRequest generateCsr(final KeyPair keyPair) {

        ContentSigner signer;
        try {
            // The private key is converted to a SpongyCastle parameter from its encoded form. A
            // key that cannot be exported, such as one held by AndroidKeyStore, may return null
            // from getEncoded and fail here.
            AsymmetricKeyParameter privateKeyAsymKeyParam =
                    PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
            AlgorithmIdentifier sigAlgId =
                    new DefaultSignatureAlgorithmIdentifierFinder().find(CERT_SIGNING_ALGO);
            AlgorithmIdentifier digAlgId =
                    new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId)
                    .build(privateKeyAsymKeyParam);

            return new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=" + CERT_COMMON_NAME), keyPair.getPublic()).build(signer);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create key", e);
        } catch (OperatorCreationException e) {
            Log.e(TAG, "Failed to create signer", e);
        }

        // Any failure to build the CSR ends in an unchecked exception, never a null return.
        throw new RuntimeException("Failed to generated CSR");
    }

    /**
     * Generates a self-signed certificate that expires in CERT_VALID_YEARS years for the specified
     * entity with the given signer and asymmetric key pair.
     *
     * @param keyPair asymmetric key pair used to sign certificate
     * @return new certificate
     */
    public static Certificate generateSelfSignedCertificate(final KeyPair keyPair) {
        try {
            // Prepare to make a certificate
            Calendar expiry = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            expiry.add(Calendar.YEAR, CERT_VALID_YEARS);

            X500Name issuerName = new X500Name("CN=" + CERT_COMMON_NAME);
            // The issuer and the subject are the same name, which is what makes the certificate
            // self-signed. The name matches the subject used for keystore key generation.
            X500Name subjectName = issuerName;
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    issuerName,                          // issuer name
                    BigInteger.ONE,                      // serial
                    now.getTime(),                       // not valid before, i.e., now
                    expiry.getTime(),                    // not valid after, i.e., now + 20 years
                    subjectName,                         // subject name == issuer, self-signed
                    keyPair.getPublic());                // public key

            // Generate certificate
            ContentSigner contentSigner = new JcaContentSignerBuilder(CERT_SIGNING_ALGO)
                    .setSecureRandom(getSecureRandom()).build(keyPair.getPrivate());
            X509CertificateHolder holder = builder.build(contentSigner);
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);

            // Check validity and verify
            cert.checkValidity(new Date());
            cert.verify(cert.getPublicKey());

            return cert;
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate certificate", e);
        }

        return null;
    }

    /**
     * Encrypts the given AES symmetric key with an RSAES-OAEP cipher and encodes the result
     * in a Base64 string.
     *
     * @param key               symmetric key
     * @param publicKey         asym-key public key used to encrypt symm-key
     * @param algoIdentifier    cipher algorithm identifier, e.g., {@link #CIPHER_ALGO_RSAES_OAEP_IDENTIFIER}
     * @return                  encoded ciphertext
     */
    public static String encodeCipherContent(final SecretKey key, final PublicKey publicKey,
                                             final String algoIdentifier) {
        byte[] cipherBytes = key.getEncoded();
        // The key bytes are read before the identifier is checked. Only the RSAES-OAEP identifier
        // is accepted; any other value throws without encrypting anything.
        if (!CIPHER_ALGO_RSAES_OAEP_IDENTIFIER.equals(algoIdentifier)) {
            throw new RuntimeException("Invalid algorithm identifier");
        }
        cipherBytes = encryptRsaOaep(cipherBytes, publicKey);

        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
    }

    /**
     * Decodes the given ciphertext using the specified private key (and supported cipher).
     *
     * @param cipherText        base64-encoded ciphertext
     * @param privateKey        private key to use for decryption
     * @param algoIdentifier    cipher algorithm identifier
     * @return symmetric key
     */
    public static SecretKey decodeCipherContent(final String cipherText, final PrivateKey privateKey,
                                                final String algoIdentifier) {
        // The Base64 input is decoded first, so input that is not valid Base64 throws
        // IllegalArgumentException before the algorithm identifier is checked.
        byte[] cipherBytes = Base64.decode(cipherText, Base64.NO_WRAP);

        if (!CIPHER_ALGO_RSAES_OAEP_IDENTIFIER.equals(algoIdentifier)) {
            throw new RuntimeException("Invalid algorithm identifier");
        }
        cipherBytes = decryptRsaOaep(cipherBytes, privateKey);
        if (cipherBytes == null) {
            Log.w(TAG, "Failed to decrypt cipher content");
            return null;
        }

        // Return symmetric key
        return new SecretKeySpec(cipherBytes, SYMMETRIC_KEY_ALGO);
    }

    /**
     * Encrypts the given byte array using RSAES-OAEP-SHA1.
     *
     * @param bytes     byte array
     * @param publicKey RSA public key
     * @return encrypted bytes
     */
    public static byte[] encryptRsaOaep(final byte[] bytes, final PublicKey publicKey) {
        byte[] encrypted;
        try {
            // SpongyCastle OAEP encoding over the Android RSA engine
            AndroidRsaEngine rsaEngine = new AndroidRsaEngine(publicKey, null);
            // OAEP uses SHA-1 both as the hash and as the MGF1 digest, with no label. This matches
            // the RSA_ECB_OAEP transformation used by the "SC" variants, so ciphertext from either
            // path should decrypt with the other.
            OAEPEncoding oaep = new OAEPEncoding(rsaEngine, new SHA1Digest(), new SHA1Digest(), null);
            // The public key is given to the engine when it is constructed, so init only selects
            // encrypt mode and receives no key parameters.
            oaep.init(true, null);

            // The input is encrypted as a single OAEP block. With a 2048-bit key and SHA-1, at
            // most 214 bytes fit, which is 256 − 2·20 − 2; longer input raises an exception that
            // is rethrown as RuntimeException.
            encrypted = oaep.processBlock(bytes, 0, bytes.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
        return encrypted;
    }

    /**
     * Encrypts the given byte array using RSAES-OAEP-SHA1 via the SpongyCastle provider.
     *
     * @param bytes     byte array
     * @param publicKey RSA public key
     * @return encrypted bytes
     */
    public static byte[] encryptRsaOaepSC(final byte[] bytes, final PublicKey publicKey) {
        byte[] encrypted;
        try {
            // Encrypt using SpongyCastle
            Cipher cipher = Cipher.getInstance(RSA_ECB_OAEP, "SC");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(bytes);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Failed to encrypt bytes, invalid key", e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Failed to encrypt bytes, no such provider", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to encrypt bytes, no such algorithm", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Failed to encrypt bytes, no such padding", e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Failed to encrypt bytes, illegal block size", e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("Failed to encrypt bytes, bad padding", e);
        }
        return encrypted;
    }

    /**
     * Decrypts the given byte array using RSAES-OAEP-SHA1.
     *
     * @param bytes      byte array
     * @param privateKey RSA private key
     * @return decrypted bytes
     */
    public static byte[] decryptRsaOaep(final byte[] bytes, final PrivateKey privateKey) {
        byte[] decrypted = null;
        try {
            // SpongyCastle OAEP encoding over the Android RSA engine
            AndroidRsaEngine rsaEngine = new AndroidRsaEngine(null, privateKey);
            OAEPEncoding oaep = new OAEPEncoding(rsaEngine, new SHA1Digest(), new SHA1Digest(), null);
            oaep.init(false, null);
            // A decryption failure is logged and returned as null, while the encrypt side throws.
            // Callers must check for null.
            decrypted = oaep.processBlock(bytes, 0, bytes.length);
        } catch (InvalidCipherTextException e) {
            Log.w(TAG, "Failed to decrypt bytes", e);
        }
        return decrypted;
    }

    /**
     * Decrypts the given byte array using RSAES-OAEP-SHA1 via the SpongyCastle provider.
     *
     * @param bytes      byte array
     * @param privateKey RSA private key
     * @return decrypted bytes
     */
    public static byte[] decryptRsaOaepSC(final byte[] bytes, final PrivateKey privateKey) {
        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance(CryptoSupport.RSA_ECB_OAEP, "SC");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            decrypted = cipher.doFinal(bytes);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Failed to decrypt bytes, invalid key", e);
        } catch (NoSuchProviderException e) {
            Log.w(TAG, "Failed to decrypt bytes, no such provider", e);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Failed to decrypt bytes, no such algorithm", e);
        } catch (NoSuchPaddingException e) {
            Log.w(TAG, "Failed to decrypt bytes, no such padding", e);
        } catch (IllegalBlockSizeException e) {
            Log.w(TAG, "Failed to decrypt bytes, illegal block size", e);
        } catch (BadPaddingException e) {
            Log.w(TAG, "Failed to decrypt bytes, bad padding", e);
        }
        // Every failure here yields null after a warning is logged. Nothing is thrown for the
        // checked crypto exceptions listed.
        return decrypted;
    }

    /**
     * Returns a UTF-8-encoded string representing a keystore-bound, private key encrypted
     * credential.
     *
     * @param userId          user identifier
     * @param alias           keypair alias
     * @param cipherText      credential, base64-encoded and encrypted with the given keypair alias
     * @param hash            expected hash of the credential
     * @param targetDir       directory into which to store entries
     * @return decrypted credence, or null if decryption failed
     */
    public static String decryptRsaBackedCredential(final String userId, final String alias,
                                                    final String cipherText,
                                                    final String hash,
                                                    final CredentialStoreSupport.Target targetDir) {
        PrivateKey privateKey = CredentialStoreSupport.getInstance().loadPrivateKey(userId,
                                                                                    alias, targetDir);
        if (privateKey == null) {
            Log.w(TAG, "Private key entry not found in keystore for user: " + userId);
            return null;
        }

        // A null or non-Base64 cipherText throws here, before any decryption.
        byte[] plainTextBytes = decryptRsaOaep(Base64.decode(cipherText, Base64.NO_WRAP),
                                               privateKey);
        if (plainTextBytes == null) {
            return null;
        }

        try {
            // The credential is returned only when its SHA-256 hex matches the hash, or when no
            // hash is given. A mismatch is logged and yields null.
            String cred = new String(plainTextBytes, "UTF-8");
            if (validateCredentialAgainstHash(cred, hash)) {
                return cred;
            } else {
                Log.w(TAG, "Decrypted credential does not match hash");
            }
        } catch (UnsupportedEncodingException e2) {
            Log.e(TAG, "Failed to encode raw password bytes", e2);
        }
        return null;
    }

    /**
     * Generates an RSA key pair using the given alias and provider, and stores it for access. The
     * form of persistence depends on the key generator provider. If "AndroidKeyStore" is
     * specified, the keypair will persist in Android's key store. Otherwise, the key is
     * persisted to the desired target storage device.
     *
     * @param userId          user identifier
     * @param alias           keypair alias
     * @param targetDir       directory into which to store entries
     * @return key pair
     */
    public static KeyPair generateAndStoreRsaCredentialKeyPair(final String userId,
                                                               final String alias,
                                                               final CredentialStoreSupport.Target targetDir) {
        CredentialStoreSupport keyStoreUtils = CredentialStoreSupport.getInstance();

        KeyPair keyPair = CryptoSupport.generateKeyPair(alias, CryptoSupport.ASYMMETRIC_KEY_ALGO,
                                                        CryptoSupport.ASYMMETRIC_KEY_SIZE,
                                                        keyStoreUtils.getKeyGenerationProvider(targetDir));
        if (keyPair == null) {
            Log.e(TAG, "Failed to generate keypair for credential storage");
            return null;
        }

        // Save private key and certificate for later access
        Certificate cert = CryptoSupport.generateSelfSignedCertificate(keyPair);
        if (cert == null) {
            Log.w(TAG, "Failed to generate certificate for credential keypair");
            return null;
        }
        // A save failure also returns null. The generated key pair is then discarded by this
        // method.
        if (!keyStoreUtils.saveKeyPair(userId, alias, keyPair.getPrivate(), cert, targetDir)) {
            Log.w(TAG, "Failed to save private key for newly created credential record");
            return null;
        }

        return keyPair;
    }

    /**
     * Validates the credential against its hash.
     *
     * @param plainText credential
     * @param hash      expected hash for validation
     * @return true if valid
     */
    public static boolean validateCredentialAgainstHash(final String plainText,
                                                        final String hash) {
        // A blank expected hash accepts any plaintext, including blank plaintext. A non-blank hash
        // never matches blank plaintext.
        if (StringUtils.isBlank(hash)) {
            // No hash given, so nothing to validate against
            return true;
        } else if (StringUtils.isBlank(plainText)) {
            return false;
        }

        String hashedPlainText = sha256(plainText);
        if (hashedPlainText == null) {
            Log.w(TAG, "Failed to hash credential for validation");
            return false;
        }
        // The comparison is case-sensitive, so the stored hash must be in the lowercase hex
        // produced by sha256.
        return hashedPlainText.equals(hash);
    }
}
