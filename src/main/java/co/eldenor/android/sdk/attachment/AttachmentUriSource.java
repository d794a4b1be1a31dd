/*
 * Attachment backed by a URI read through the app's ContentResolver. Loading runs three steps in
 * order: resolve the MIME type, read the display name and size, then load the content through the
 * inherited loadContentFromUri. The steps short-circuit, and each failure records its reason in
 * the shared AttachmentDetails. Two sources are equal when their URIs are equal.
 */
package co.eldenor.android.sdk.attachment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;

public class AttachmentUriSource extends AttachmentDetailsSource {
    private static final String TAG = AttachmentUriSource.class.getName();

    private final Uri mUri;

    public AttachmentUriSource(Uri uri) {
        ArgUtils.notNull(uri, "uri");
        mUri = uri;
    }

    @Override
    public boolean doLoad() {
        try {
            ContentResolver contentResolver = EldeNorOrm.context().getContentResolver();
            // The order matters: the MIME type is stored first because loadMediaDetails passes it
            // to deriveFileName.
            return loadMimeType(contentResolver) &&
                   loadMediaDetails(contentResolver) &&
                   loadContentFromUri(mUri);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load attachment source", ex);
            AttachmentDetails attachmentDetails = getAttachmentDetails();
            // An error already set by an earlier step is kept, so the more specific message wins
            // over "Load failed".
            if (attachmentDetails.getError() == null) {
                attachmentDetails.setError("Load failed");
            }
            return false;
        }
    }

    private boolean loadMimeType(ContentResolver contentResolver) {
        AttachmentDetails attachmentDetails = getAttachmentDetails();
        String mimeType = contentResolver.getType(mUri);
        if (StringUtils.isBlank(mimeType)) {
            attachmentDetails.setMimeType(null);
            attachmentDetails.setError("MIME type missing");
            return false;
        }

        attachmentDetails.setMimeType(mimeType);
        return true;
    }

    private boolean loadMediaDetails(ContentResolver contentResolver) {
        Cursor cursor = null;
        String name = null;
        long size = 0;

        try {
            // Metadata is asked for by the openable DISPLAY_NAME and SIZE columns, and only the
            // first row is read.
            cursor = contentResolver.query(mUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx != -1) {
                    name = cursor.getString(nameIdx);
                }
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIdx != -1) {
                    // Read with getInt, so the size is narrowed to an int. If the column is
                    // absent, the size stays 0.
                    size = cursor.getInt(sizeIdx);
                }
            }
        }
        catch (Exception ex) {
            // A metadata query failure is not fatal: the name is still derived below and the size
            // stays 0.
            Log.w(TAG, "Failed to resolve MediaStore metadata", ex);
        }
        finally {
            CursorUtils.safeClose(cursor);
        }

        AttachmentDetails attachmentDetails = getAttachmentDetails();
        // deriveFileName receives the possibly-null display name, the URI and the stored MIME
        // type. Only a blank result fails this step.
        name = deriveFileName(name, mUri, attachmentDetails.getMimeType());
        if (StringUtils.isBlank(name)) {
            attachmentDetails.setError("Failed to resolve file name");
            return false;
        }

        attachmentDetails.setFileName(name);
        attachmentDetails.setFileSize(size);

        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AttachmentUriSource)) {
            return false;
        }
        AttachmentUriSource other = (AttachmentUriSource) obj;
        return mUri.equals(other.mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }
}
