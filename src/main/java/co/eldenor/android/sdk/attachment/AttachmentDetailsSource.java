/*
 * Base for attachment sources that keep all their data in one AttachmentDetails object: subclasses
 * fill it while loading, and the getters read from it only once the state is LOADED. Thumbnails
 * are built lazily from the raw bytes on first request and cached in two fields, the encoded bytes
 * and the decoded Bitmap. A source counts as valid only when it is LOADED and its details pass
 * validate.
 */
package co.eldenor.android.sdk.attachment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.ImageUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.util.UriUtils;

abstract class AttachmentDetailsSource extends BaseAttachmentSource {
    private final AttachmentDetails mAttachmentDetails;
    private Bitmap mThumbnail;
    private byte[] mThumbnailBytes;

    public AttachmentDetailsSource() {
        super();

        mAttachmentDetails = new AttachmentDetails();
    }

    public AttachmentDetails getAttachmentDetails() {
        return mAttachmentDetails;
    }

    @Override
    public boolean isValid() {
        // validate can record an error in the details, so calling isValid can change what
        // getValidationError returns later.
        return getState() == AttachmentSource.LoadState.LOADED
                && mAttachmentDetails.validate();
    }

    @Override
    public String getValidationError() {
        ArgUtils.check(!isValid(), "Attachment is valid");

        return mAttachmentDetails.getError();
    }

    @Override
    public String getContentType() {
        requireAttachmentLoaded();

        return mAttachmentDetails.getMimeType();
    }

    @Override
    public String getDescription() {
        requireAttachmentLoaded();

        return mAttachmentDetails.getFileName();
    }

    @Override
    public long getSize() {
        requireAttachmentLoaded();

        return mAttachmentDetails.getFileSize();
    }

    @Override
    public byte[] getRawBytes() {
        requireAttachmentLoaded();

        return mAttachmentDetails.getRawData();
    }

    @Override
    public Bitmap getThumbnail() {
        requireAttachmentLoaded();

        // Either thumbnail getter can trigger loading; for types without preview support both
        // values stay null.
        if (mThumbnail == null && AttachmentSupport.isPreviewSupported(mAttachmentDetails.getMimeType())) {
            loadThumbnailContent();
        }

        return mThumbnail;
    }

    @Override
    public byte[] getThumbnailBytes() {
        requireAttachmentLoaded();

        if (mThumbnailBytes == null && AttachmentSupport.isPreviewSupported(mAttachmentDetails.getMimeType())) {
            loadThumbnailContent();
        }

        return mThumbnailBytes;
    }

    /**
     * The encoded bytes act as the cache flag: once they are present, no new decode runs, even if
     * Bitmap decoding returned null. The value 384 is passed to ImageUtils as the size argument.
     */
    private void loadThumbnailContent() {
        if (mThumbnailBytes != null) {
            return;
        }

        mThumbnailBytes = ImageUtils.loadFromByteArray(
                mAttachmentDetails.getMimeType(),
                384,
                mAttachmentDetails.getRawData(),
                true);

        if (mThumbnailBytes != null && mThumbnailBytes.length > 0) {
            mThumbnail = BitmapFactory.decodeByteArray(mThumbnailBytes, 0, mThumbnailBytes.length);
        }
    }

    /**
     * Returns the first non-blank of the given name, the URI's last path segment, or a placeholder
     * for the MIME type. For example, a blank name with a URI ending in docs/a.pdf returns a.pdf.
     */
    public String deriveFileName(String fileNameIn, Uri uri, String mime) {
        if (!StringUtils.isBlank(fileNameIn)) {
            return fileNameIn;
        }

        if (!StringUtils.isBlank(uri.getLastPathSegment())) {
            return uri.getLastPathSegment();
        }

        return AttachmentSupport.getPlaceholderName(mime);
    }

    /**
     * Reads the bytes using the MIME type and size already set, then replaces the size with the
     * actual byte count. An empty or null read records an error.
     */
    public boolean loadContentFromUri(Uri uri) {
        AttachmentDetails attachmentDetails = getAttachmentDetails();

        byte[] bytes = UriUtils.readBytesFromUri(
                attachmentDetails.getMimeType(),
                uri,
                attachmentDetails.getFileSize());

        if (bytes == null || bytes.length == 0) {
            attachmentDetails.setError("No content found");
            return false;
        }

        attachmentDetails.setRawData(bytes);
        attachmentDetails.setFileSize(bytes.length);
        return true;
    }
}
