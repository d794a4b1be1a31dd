package co.eldenor.android.sdk.crypto.keystore;

import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A singleton class for talking over a unix socket to Android's keystore daemon
 * to retrieve keys and certificates stored in the system's keystore (do not
 * confuse with the built-in Java keystore implementation, which is a local
 * storage provider, not a daemon client).
 */
public final class KeyStoreDaemonClient {

    private static final String TAG = KeyStoreDaemonClient.class.getCanonicalName();

    private static KeyStoreDaemonClient sInstance = null;

    private static final LocalSocketAddress ADDRESS
        = new LocalSocketAddress("keystore", LocalSocketAddress.Namespace.RESERVED);
    private static final int NO_ERROR           = 1;
    private static final int LOCKED             = 2;
    private static final int UNINITIALIZED      = 3;
    private static final int SYSTEM_ERROR       = 4;
    private static final int PROTOCOL_ERROR     = 5;
    private static final int PERMISSION_DENIED  = 6;
    private static final int KEY_NOT_FOUND      = 7;
    private static final int VALUE_CORRUPTED    = 8;
    private static final int UNDEFINED_ACTION   = 9;
    private static final int WRONG_PASSWORD     = 10;
    private static final String KEY_SUFFIX      = "";
    /**
     * Appended to the alias so a certificate is stored under a name of its own.
     */
    private static final String CERT_SUFFIX     = ".x509";

    private int mError;

    /**
     * Private constructor
     */
    private KeyStoreDaemonClient() {
        mError = NO_ERROR;
    }

    /**
     * Get the single instance of this class
     */
    public static synchronized KeyStoreDaemonClient getInstance() {
        if (sInstance == null) {
            sInstance = new KeyStoreDaemonClient();

            // The unlock screen is requested only when the instance is first created, not on later
            // calls.
            unlockKeyStore(EldeNorOrm.context());
        }
        return sInstance;
    }

    /**
     * Attempt to unlock any locked keystore entities (i.e. private keys)
     */
    public static void unlockKeyStore(Context context) {
        Intent unlockIntent = new Intent("com.android.credentials.UNLOCK");
        // NEW_TASK is needed because the context passed in may not be an Activity.
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(unlockIntent);
    }

    /**
     * Get a private key from the daemon client
     */
    public byte[] getPrivateKey(String alias) {
        return get(getBytes(alias + KEY_SUFFIX));
    }

    /**
     * Get a certificate from the daemon client
     */
    public byte[] getCertificate(String alias) {
        return get(getBytes(alias + CERT_SUFFIX));
    }

    /**
     * Retrieve a value from the daemon client
     */
    private byte[] get(byte[] arg1) {
        // Only the first value is used; null on any failure or when the daemon sends no value.
        ArrayList<byte[]> values = execute(103, arg1);
        return (values == null || values.isEmpty() ? null : values.get(0));
    }

    /**
     * Put a private key in the daemon client
     */
    public boolean putPrivateKey(String alias, byte[] byteArray) {
        return put(getBytes(alias + KEY_SUFFIX), byteArray);
    }

    /**
     * Put a certificate in the daemon client
     */
    public boolean putCertificate(String alias, byte[] byteArray) {
        return put(getBytes(alias + CERT_SUFFIX), byteArray);
    }

    /**
     * Put an entity in the daemon client
     */
    private boolean put(byte[] arg1, byte[] arg2) {
        execute(105, arg1, arg2);
        // put, delete, contains and the other boolean calls report success only as mError ==
        // NO_ERROR, set by the execute just made.
        return (mError == NO_ERROR);
    }

    /**
     * Delete a private key from the daemon client
     */
    public boolean deletePrivateKey(String alias) {
        return delete(getBytes(alias + KEY_SUFFIX));
    }

    /**
     * Delete a certificate from the daemon client
     */
    public boolean deleteCertificate(String alias) {
        return delete(getBytes(alias + CERT_SUFFIX));
    }

    /**
     * Delete an arbitrary key from the daemon client
     */
    private boolean delete(byte[] arg1) {
        execute(100, arg1);
        return (mError == NO_ERROR);
    }

    /**
     * Set the password for the keystore with a raw byte array
     */
    private boolean password(byte[] arg1) {
        execute(112, arg1);
        return (mError == NO_ERROR);
    }

    /**
     * Set the password for the keystore
     */
    public boolean password(String password) {
        return password(getBytes(password));
    }

    /**
     * Determine if the daemon client contains a private key for an alias
     */
    public boolean containsPrivateKey(String alias) {
        return contains(getBytes(alias + KEY_SUFFIX));
    }

    /**
     * Determine if the daemon client contains a certificate for an alias
     */
    public boolean containsCertificate(String alias) {
        return contains(getBytes(alias + CERT_SUFFIX));
    }

    /**
     * Contains helper
     */
    private boolean contains(byte[] arg1) {
        execute(101, arg1);
        return (mError == NO_ERROR);
    }

    /**
     * List raw byte arrays of entities matching the raw prefix provided
     */
    public byte[][] saw(byte[] arg1) {
        ArrayList<byte[]> values = execute(115, arg1);
        // null on failure; an empty array when the daemon returns no matches.
        if (values == null) return null;
        return values.toArray(new byte[values.size()][]);
    }

    /**
     * List entities matching the string prefix provided
     */
    public String[] saw(String prefix) {
        byte[][] ret = saw(getBytes(prefix));
        if (ret == null) return null;
        String[] output = new String[ret.length];
        for (int i = 0; i < ret.length; i++) {
            output[i] = toString(ret[i]);
        }
        return output;
    }

    /**
     * Reset the daemon client
     */
    public boolean reset() {
        execute(114);
        return (mError == NO_ERROR);
    }

    /**
     * Lock the daemon client
     */
    public boolean lock() {
        execute(108);
        return (mError == NO_ERROR);
    }

    /**
     * Unlock helper
     */
    private boolean unlock(byte[] arg1) {
        execute(117, arg1);
        return (mError == NO_ERROR);
    }

    /**
     * Unlock the daemon client with a designated password
     */
    public boolean unlock(String password) {
        return unlock(getBytes(password));
    }

    /**
     * Grant an entity permission to access the keystore daemon
     */
    public boolean grant(String arg1, int uid) {
        // The uid is sent as its decimal text, e.g. 10001 becomes the bytes "10001".
        return grant(getBytes(arg1), Integer.toString(uid).getBytes());
    }

    /**
     * Grant helper
     */
    private boolean grant(byte[] arg1, byte[] arg2) {
        execute(120, arg1, arg2);
        return (mError == NO_ERROR);
    }

    /**
     * Revoke permission for an entity to use the keystore daemon
     */
    public boolean ungrant(String arg1, int uid) {
        return ungrant(getBytes(arg1), Integer.toString(uid).getBytes());
    }

    /**
     * Ungrant helper
     */
    private boolean ungrant(byte[] arg1, byte[] arg2) {
        execute(121, arg1, arg2);
        return (mError == NO_ERROR);
    }

    /**
     * Determine if the daemon client is empty
     */
    public boolean isEmpty() {
        execute(122);
        // Here only KEY_NOT_FOUND means empty, so NO_ERROR and every failure both return false.
        return (mError == KEY_NOT_FOUND);
    }

    /**
     * Reflects the most recent execute on this shared instance, whichever caller made it; NO_ERROR
     * before any call.
     */
    public String getLastError() {
        return rcToStr(mError);
    }

    /**
     * Execute socket communication with the keystore daemon
     */
    private ArrayList<byte[]> execute(int code, byte[]... params) {
        // Start as PROTOCOL_ERROR so every early return below leaves a failure code; only a fully
        // read reply sets NO_ERROR.
        mError = PROTOCOL_ERROR;

        for (byte[] param : params) {
            // Each length goes out as two bytes, so 0xFFFF (65535) is the largest parameter; a
            // null or longer one fails before connecting.
            if (param == null || param.length > 0xFFFF) {
                return null;
            }
        }

        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(ADDRESS);
            OutputStream out = socket.getOutputStream();
            out.write(code);
            for (byte[] param : params) {
                // write(int) sends only the low 8 bits: a 300-byte parameter goes out as 0x01 then
                // 0x2C, high byte first.
                out.write(param.length >> 8);
                out.write(param.length);
                out.write(param);
            }
            out.flush();
            // Half-close the socket so the daemon sees the request is complete while the reply can
            // still be read.
            socket.shutdownOutput();

            InputStream in = socket.getInputStream();
            // The first reply byte is the status code; -1 means the stream ended before any
            // status, which leaves PROTOCOL_ERROR.
            int arg = in.read();
            if (arg != NO_ERROR) {
                if (arg != -1) {
                    mError = arg;
                }
                return null;
            }

            // A null here means the reply was cut short, so mError stays PROTOCOL_ERROR.
            ArrayList<byte[]> values = executeReadLoop(in);

            if (values != null) {
                mError = NO_ERROR;
            }
            return values;

        } catch (IOException e) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                /* We're closing, everything else should still be OK */
            }
        }
    }

    /**
     * Read length-prefixed values from the stream until it ends
     */
    private ArrayList<byte[]> executeReadLoop(InputStream resultStream) throws IOException {
        ArrayList<byte[]> values = new ArrayList<byte[]>();
        while(true) {
            int arg = resultStream.read();
            // End of stream on a value boundary is the normal end; it yields an empty list when no
            // values follow.
            if (arg == -1) {
                return values;
            }
            int len = resultStream.read();
            // End of stream between the two length bytes means a truncated reply.
            if (len == -1) {
                return null;
            }
            // Big-endian length: 0x01, 0x2C gives (1 << 8) | 44 = 300.
            len = (arg << 8) | len;
            byte[] value = new byte[len];
            for (int offset = 0; offset < len; ) {
                // read may return fewer bytes than asked, so keep reading until the value is full;
                // end of stream part-way is a truncated reply.
                int size = resultStream.read(value, offset, len - offset);
                if (size == -1) {
                    return null;
                }
                offset += size;
            }
            values.add(value);
        }
    }

    private static byte[] getBytes(String s) {
        try {
            // UTF-8 is a required charset on every Java platform, so this catch is not expected to
            // run.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toString(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String rcToStr(int rc) {
        switch (rc) {
            case NO_ERROR:
                return "NO_ERROR";
            case LOCKED:
                return "LOCKED";
            case UNINITIALIZED:
                return "UNINITIALIZED";
            case SYSTEM_ERROR:
                return "SYSTEM_ERROR";
            case PROTOCOL_ERROR:
                return "PROTOCOL_ERROR";
            case PERMISSION_DENIED:
                return "PERMISSION_DENIED";
            case KEY_NOT_FOUND:
                return "KEY_NOT_FOUND";
            case VALUE_CORRUPTED:
                return "VALUE_CORRUPTED";
            case UNDEFINED_ACTION:
                return "UNDEFINED_ACTION";
            case WRONG_PASSWORD:
                return "WRONG_PASSWORD";
            default:
                // Any code outside 1 to 10 maps here.
                return "Unknown RC";
        }
    }
}
