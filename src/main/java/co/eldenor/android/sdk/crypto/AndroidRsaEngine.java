/*
 * Adapts a platform RSA cipher to SpongyCastle's block cipher interface. init picks the public or
 * private key according to the direction, creates and initialises the JCA cipher and records the
 * modulus length. The block size getters derive from that length and the direction, and
 * processBlock runs one doFinal and resizes the result. All state comes from the last init, so
 * init must come before processBlock and be called again to switch direction.
 */
package co.eldenor.android.sdk.crypto;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/**
 * Raw RSA (no padding) as a SpongyCastle block cipher, done by the platform's JCA cipher
 * "RSA/ECB/NoPadding" so that keys held by the Android keystore, whose private parts cannot be
 * read, can be used. A padding scheme such as OAEPEncoding wraps it; the keys are given here, so
 * init takes no key parameters.
 * <p>
 * Block sizes follow SpongyCastle's own RSA engine: encryption takes up to k-1 bytes and gives k,
 * decryption takes k and gives k-1, where k is the modulus length in bytes.
 */
public class AndroidRsaEngine implements AsymmetricBlockCipher {

    private final PublicKey mPublicKey;
    private final PrivateKey mPrivateKey;
    /**
     * Set by each init and describing the direction chosen last.
     */
    private boolean mForEncryption;
    private Cipher mCipher;
    private int mModulusBytes;

    /**
     * Encryption needs the public key, decryption the private one; the other may be null.
     */
    public AndroidRsaEngine(PublicKey publicKey, PrivateKey privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }

    /**
     * The parameters are ignored.
     */
    @Override
    public void init(boolean forEncryption, CipherParameters params) {
        Key key = forEncryption ? mPublicKey : mPrivateKey;
        // Fails at init, rather than at the first block, when the key that direction needs was not
        // given.
        if (key == null) {
            throw new IllegalArgumentException((forEncryption ? "public" : "private") + " key is null");
        }
        try {
            mCipher = Cipher.getInstance(CryptoSupport.RSA_ECB_NO_PADDING);
            mCipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        } catch (GeneralSecurityException e) {
            // The checked security exception is wrapped in an unchecked one, since SpongyCastle's
            // init declares no exceptions.
            throw new IllegalStateException("Failed to initialise the RSA cipher", e);
        }
        mForEncryption = forEncryption;
        // Example: a 2048-bit key gives (2048 + 7) / 8 = 256 bytes, so encryption takes 255 bytes
        // and gives 256, and decryption takes 256 and gives 255.
        mModulusBytes = modulusBytes(key, mCipher);
    }

    @Override
    public int getInputBlockSize() {
        return mForEncryption ? mModulusBytes - 1 : mModulusBytes;
    }

    @Override
    public int getOutputBlockSize() {
        return mForEncryption ? mModulusBytes : mModulusBytes - 1;
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException {
        byte[] out;
        try {
            // Each call is a complete doFinal, which returns the cipher to its initialised state,
            // so no state carries from one block to the next.
            out = mCipher.doFinal(in, inOff, len);
        } catch (GeneralSecurityException e) {
            // Wrapped so that the padding layer sees SpongyCastle's own exception type.
            throw new InvalidCipherTextException("RSA cipher failed: " + e.getMessage(), e);
        }
        return fitToSize(out, getOutputBlockSize());
    }

    /**
     * Providers differ in whether the raw result keeps its leading zero bytes, while the padding
     * on top expects exactly the output block size: leading zeros are added or dropped to fit. A
     * result that does not fit is returned as it is, for the padding check to reject.
     */
    private static byte[] fitToSize(byte[] out, int size) {
        if (out.length == size) {
            return out;
        }
        byte[] fitted = new byte[size];
        if (out.length < size) {
            // Short results are right-aligned: 254 bytes for a 255-byte block get one leading
            // zero.
            System.arraycopy(out, 0, fitted, size - out.length, out.length);
            return fitted;
        }
        int extra = out.length - size;
        // Only leading zero bytes may be dropped: a 256-byte decryption result that starts with 0
        // becomes the 255-byte block, while one that starts with any other byte is returned whole.
        for (int i = 0; i < extra; i++) {
            if (out[i] != 0) {
                return out;
            }
        }
        System.arraycopy(out, extra, fitted, 0, size);
        return fitted;
    }

    /**
     * From the key's modulus when it shows one, otherwise from the cipher's output size, which
     * for raw RSA is the modulus length.
     */
    private static int modulusBytes(Key key, Cipher cipher) {
        if (key instanceof RSAKey) {
            // Rounding up covers moduli whose bit length is not a multiple of 8: 2047 bits gives
            // 256 bytes.
            return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        }
        return cipher.getOutputSize(1);
    }
}
