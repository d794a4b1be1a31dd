/*
 * Stand-in for the messenger server, written from the client's calls alone (not the real server).
 * This part signs the key records the client posts to users/{uid}/keys: the client stores its private
 * key under the returned "certificate" (Base64 DER X.509) and later reads its public key from it, so the
 * certificate must carry the client's own public key (the posted pub_key_info, a SubjectPublicKeyInfo).
 * Plain JDK: the DER is written by hand and signed with a key pair made when the server starts.
 */
package co.eldenor.stub.server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

final class CertificateSigner {

    /** sha256WithRSAEncryption, 1.2.840.113549.1.1.11 */
    private static final byte[] SHA256_WITH_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    /** commonName, 2.5.4.3 */
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};
    private static final long VALID_MILLIS = 20L * 365 * 24 * 3600 * 1000;

    private final KeyPair caKeys;
    private long serial;

    CertificateSigner() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            caKeys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns a Base64 (no line breaks) DER X.509 v1 certificate for the Base64 SubjectPublicKeyInfo. */
    synchronized String sign(String pubKeyInfoBase64, String subject) throws GeneralSecurityException {
        byte[] publicKeyInfo = Base64.getMimeDecoder().decode(pubKeyInfoBase64);
        byte[] algorithm = der(0x30, cat(der(0x06, SHA256_WITH_RSA), new byte[]{0x05, 0x00}));
        long now = System.currentTimeMillis();
        byte[] tbs = der(0x30, cat(
                der(0x02, BigInteger.valueOf(++serial).toByteArray()),
                algorithm,
                name("Messenger stand-in CA"),
                der(0x30, cat(time(now - 60000), time(now + VALID_MILLIS))),
                name(subject),
                publicKeyInfo));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(caKeys.getPrivate());
        signature.update(tbs);
        byte[] bits = cat(new byte[]{0x00}, signature.sign());
        return Base64.getEncoder().encodeToString(der(0x30, cat(tbs, algorithm, der(0x03, bits))));
    }

    private static byte[] name(String commonName) {
        byte[] value = der(0x0c, commonName.getBytes(StandardCharsets.UTF_8));
        return der(0x30, der(0x31, der(0x30, cat(der(0x06, COMMON_NAME), value))));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
