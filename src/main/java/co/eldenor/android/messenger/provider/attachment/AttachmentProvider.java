/*
 * Shares one attachment at a time with other apps through content URIs. createEntry writes the
 * bytes to a single fixed file in app storage and records their metadata in a static field.
 * openFile, getType and query answer only when the URI's last path segment equals the stored key.
 * Each new createEntry overwrites both the file and the metadata, so URIs handed out earlier stop
 * resolving. insert, update and delete do nothing.
 */
package co.eldenor.android.messenger.provider.attachment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.Nullable;

import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AttachmentProvider extends ContentProvider {

    /**
     * The authority for the attachment provider
     */
    public static final String AUTHORITY = "co.eldenor.messenger.provider.attachment";

    private static final String TAG = AttachmentProvider.class.getName();

    /**
     * Every entry reuses this one file name under the app's files directory, so only the latest
     * attachment's bytes exist.
     */
    private static final String PROVIDER_TMP_FILE = ".__attachment_provider_tmp";

    /**
     * Static so that the static createEntry and whichever provider instance serves a request see
     * the same entry; null means nothing is available.
     */
    private static Metadata sCurrentMetadata = null;

    /**
     * Describes the attachment currently exposed by this provider.
     */
    public static class Metadata {
        String key;
        String name;
        String type;
        long size;

        public Metadata(String key, String name, String type, long size) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /**
     * Stores the attachment data in the temporary file and remembers its metadata.
     *
     * @return true if the entry was created, false otherwise
     */
    public static synchronized boolean createEntry(Context context, MessageAttachmentModel attachment, byte[] data) {
        // The save is attempted only after both null checks pass, and a failed save falls through
        // to clearing the metadata.
        if (data != null
                && (attachment != null)
                && FileUtils.save(context, data, PROVIDER_TMP_FILE)) {
            // Requesting URIs must end with this key to be served.
            String key = attachment.getLocalId().toString();

            sCurrentMetadata = new Metadata(key, attachment.getFileNamePlain(),
                    attachment.getContentType(), data.length);
            return true;
        }

        // Clearing here means a failed call never leaves an older key pointing at a file that may
        // have been partly overwritten.
        sCurrentMetadata = null;
        return false;
    }

    /**
     * Returns the current cached Metadata if the key of that object matches the uri object passed
     * as an argument otherwise null will be returned.
     */
    private Metadata getMetadata(Uri uri) {
        Metadata result = null;

        if (uri != null) {
            result = sCurrentMetadata;
            // Example: with stored key "42", a URI ending in "/42" gets the metadata, while one
            // ending in "/41" gets null and a warning.
            if ((result != null) && !result.key.equals(uri.getLastPathSegment())) {
                result = null;
            }
        }

        if (result == null) {
            Log.w(TAG, "Ignoring request because requested attachment is not available");
        }

        return result;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d(TAG, "Processing openFile request for uri: " + uri.toString());

        Metadata metadata = getMetadata(uri);
        if (metadata == null) {
            Log.w(TAG, "Metadata not found for uri: " + uri.toString());
            return null;
        }

        try {
            // Always the shared temp file, opened read only whatever mode the caller asked for.
            File file = new File(getContext().getFilesDir(), PROVIDER_TMP_FILE);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle openFile intent", e);
        }

        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "Processing getType request for uri: " + uri.toString());

        Metadata metadata = getMetadata(uri);
        if (metadata == null) {
            Log.w(TAG, "Metadata not found for uri: " + uri.toString());
            return null;
        }

        return metadata.type;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "Processing query request for uri: " + uri.toString());

        Metadata metadata = getMetadata(uri);
        if (metadata == null) {
            Log.w(TAG, "Metadata not found for uri: " + uri.toString());
            return null;
        }

        // A null cursor from buildCursor, for an empty or unsupported projection, is returned as
        // null without populating.
        MatrixCursor result = buildCursor(projection);
        if (result != null) {
            populateCursor(result, metadata);
        }

        return result;
    }

    /**
     * Builds a cursor for the requested projection; only display name and size are supported.
     */
    private MatrixCursor buildCursor(String[] projection) {
        // A null or empty projection gets no cursor at all, instead of a default column set.
        if ((projection == null) || (projection.length == 0)) {
            return null;
        }

        String[] allFields = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

        Set<String> fields = new HashSet<>(Arrays.asList(allFields));
        Set<String> requested = new HashSet<>();

        // A single unknown column rejects the whole query.
        for (String field : projection) {
            if (!fields.contains(field)) {
                Log.w(TAG, "Query called with unknown column " + field);
                return null;
            }
            requested.add(field);
        }

        // The set collapses duplicates: {DISPLAY_NAME, DISPLAY_NAME} gives one column. Asking for
        // both columns always yields name then size, whatever order they were requested in.
        if (requested.isEmpty()) {
            return null;
        } else if (requested.size() == 1) {
            return new MatrixCursor(requested.toArray(new String[1]));
        } else {
            return new MatrixCursor(allFields);
        }
    }

    private void populateCursor(MatrixCursor cursor, Metadata metadata) {
        // This relies on buildCursor's column layouts: two columns are always name then size, and
        // one column is one of the two.
        if (cursor.getColumnCount() == 2) {
            cursor.addRow(new String[]{metadata.name, Long.toString(metadata.size)});
        } else if (OpenableColumns.DISPLAY_NAME.equals(cursor.getColumnName(0))) {
            cursor.addRow(new String[]{metadata.name});
        } else {
            cursor.addRow(new String[]{Long.toString(metadata.size)});
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Nothing to set up, since all state is static and filled by createEntry.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
