/*
 * In-memory text attachment. It counts as loaded when its text is non-blank and as valid when it
 * is loaded and its MIME type is supported.
 */
package co.eldenor.android.sdk.attachment;

import co.eldenor.android.sdk.util.StringUtils;

public class AttachmentTextSource extends BaseAttachmentSource {
    private static final String DEFAULT_CONTENT_TYPE = "text/plain";

    private final String mMime;
    private final String mText;

    /**
     * A blank or null MIME type falls back to "text/plain".
     */
    public AttachmentTextSource(String text, String mime) {
        mText = text;
        mMime = StringUtils.isBlank(mime) ?
                DEFAULT_CONTENT_TYPE :
                mime;
    }

    @Override
    public boolean isValid() {
        return getState() == LoadState.LOADED &&
               AttachmentSupport.isMimeTypeSupported(mMime);
    }

    @Override
    public String getValidationError() {
        if (isValid()) {
            throw new IllegalStateException("Attachment is valid");
        }
        // FAILED arises only from blank text, so any other invalid state reports the MIME type.
        // This includes PENDING, when load() has not run yet.
        return getState() == LoadState.FAILED ?
               "Attached content is blank" :
               "Unknown MIME type: " + mMime;
    }

    @Override
    public String getContentType() {
        return mMime;
    }

    @Override
    public String getDescription() {
        return mText;
    }

    @Override
    public long getSize() {
        requireAttachmentLoaded();
        // Counts UTF-16 chars, so for non-ASCII text this can differ from getRawBytes().length,
        // which encodes with the platform default charset.
        return mText.length();
    }

    @Override
    public byte[] getRawBytes() {
        requireAttachmentLoaded();
        return mText.getBytes();
    }

    @Override
    public boolean doLoad() {
        return !StringUtils.isBlank(mText);
    }

    /**
     * Equality and hashCode use only the text, so two sources with the same text but different
     * MIME types are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AttachmentTextSource)) {
            return false;
        }
        AttachmentTextSource other = (AttachmentTextSource) obj;
        return mText == null ?
               other.mText == null :
               mText.equals(other.mText);
    }

    @Override
    public int hashCode() {
        return mText == null ?
               0 :
               mText.hashCode();
    }
}
