/*
 * Loads an attachment from a local file URI. The constructor checks its arguments and stores the
 * MIME type. doLoad then runs three steps in order (file access, name and size, reading the
 * bytes), stops at the first that fails, and each step records its own error. Equality and hashing
 * use the File built from the URI path, so two sources for the same path match as keys in sets and
 * maps.
 */
package co.eldenor.android.sdk.attachment;

import android.net.Uri;
import android.util.Log;

import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.io.File;

/**
 * Implementation of an AttachmentDetails source using a file as input.
 * <p/>
 * Equality is overridden to match on the file path.
 */
public class AttachmentFileSource extends AttachmentDetailsSource {
    private static final String TAG = AttachmentFileSource.class.getName();

    private final File mFile;
    private final Uri mUri;

    public AttachmentFileSource(Uri uri, String mime) {
        ArgUtils.notNull(uri, "uri");
        ArgUtils.notNull(uri.getPath(), "uri.path");
        ArgUtils.notBlank(mime, "mime");
        // Only file-scheme URIs are accepted, because the path is opened directly as a File.
        ArgUtils.check("file".equals(uri.getScheme()), "uri must use a file scheme");

        mUri = uri;
        mFile = new File(uri.getPath());

        AttachmentDetails attachmentDetails = getAttachmentDetails();
        attachmentDetails.setMimeType(mime);
    }

    @Override
    public boolean doLoad() {
        try {
            return validateFileAccess()
                    && loadMetadata()
                    && loadContentFromUri(mUri);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load attachment source", ex);

            AttachmentDetails attachmentDetails = getAttachmentDetails();
            // Keeps any more specific error set before the exception; only when no error exists is
            // the generic message used.
            if (attachmentDetails.getError() == null) {
                attachmentDetails.setError("Load failed");
            }

            return false;
        }
    }

    private boolean validateFileAccess() {
        if (!mFile.exists() || !mFile.isFile()) {
            getAttachmentDetails().setError("Attachment does not exist");
            return false;
        }

        if (!mFile.canRead()) {
            getAttachmentDetails().setError("Attachment cannot be read");
            return false;
        }

        return true;
    }

    private boolean loadMetadata() {
        AttachmentDetails result = getAttachmentDetails();
        String name = deriveFileName(mFile.getName(), mUri, result.getMimeType());
        // The size is taken from the file here, and later replaced by the real byte count once the
        // content has been read.
        long size = mFile.length();

        if (StringUtils.isBlank(name)) {
            result.setError("Failed to resolve file name");
            return false;
        }

        result.setFileSize(size);
        result.setFileName(name);
        return true;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AttachmentFileSource)) {
            return false;
        }

        AttachmentFileSource other = (AttachmentFileSource) o;
        return mFile.equals(other.mFile);
    }

    @Override
    public int hashCode() {
        return mFile.hashCode();
    }
}
