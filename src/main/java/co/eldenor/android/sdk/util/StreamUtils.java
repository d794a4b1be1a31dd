/*
 * Collects an input stream's bytes into one array, reading 8 KB chunks until read returns -1; an
 * empty stream gives an empty array.
 */
package co.eldenor.android.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the count just read is written, because the rest of the buffer can still hold
            // bytes from an earlier, longer read.
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
