/*
 * Turns a stored server address into the REST root and loads a content URI fully into memory.
 * Reading depends on EldeNorOrm.context() returning a usable Context at call time. Open and read
 * failures that raise IOException come back as null with a log entry, so callers must check the
 * result for null.
 */
package co.eldenor.android.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.io.IOException;
import java.io.InputStream;

public final class UriUtils {

    private static final String TAG = UriUtils.class.getName();

    private UriUtils() {
    }

    /**
     * The REST API root for a server base URL (given without a trailing slash, as it is stored),
     * for example "https://host" gives "https://host/api/v1/". It ends with a slash because the
     * client appends entity paths to it directly.
     */
    public static String getBaseUrl(Context context, String baseUrl) {
        return baseUrl + "/api/v1/";
    }

    /**
     * Reads the whole content behind the URI through the app's content resolver. Returns null
     * when it cannot be opened or read.
     */
    public static byte[] readBytesFromUri(String mimeType, Uri uri, long fileSize) {
        // Declared outside the try so the finally block can close whatever stream was actually
        // opened.
        InputStream in = null;
        try {
            in = EldeNorOrm.context().getContentResolver().openInputStream(uri);
            // A null stream from the resolver is treated the same as a read failure: the method
            // logs and returns null.
            if (in == null) {
                Log.w(TAG, "No content for uri " + uri);
                return null;
            }
            return StreamUtils.readBytes(in);
        } catch (IOException e) {
            // mimeType and fileSize are only used here, to make the log entry identify which
            // content failed.
            Log.e(TAG, "Failed to read " + mimeType + " content of " + fileSize + " bytes from uri " + uri, e);
            return null;
        } finally {
            // A close failure is only logged, so bytes already read are still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close uri input stream", e);
                }
            }
        }
    }
}
