/*
 * Mutable holder for one attachment's MIME type, name, size, bytes and error text, which
 * attachment sources fill in and validate checks. The error string doubles as the failure state:
 * once it is set, validate keeps returning false.
 */
package co.eldenor.android.sdk.attachment;

import co.eldenor.android.sdk.util.StringUtils;

public class AttachmentDetails {
    private String mMimeType;
    private String mFileName;
    private long mFileSize;
    private byte[] mRawData;
    private String mError;

    public AttachmentDetails() {
        mFileSize = 0;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public byte[] getRawData() {
        return mRawData;
    }

    public void setRawData(byte[] rawData) {
        this.mRawData = rawData;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        this.mError = error;
    }

    /**
     * Checks run in order and stop at the first failure, each recording its message: an existing
     * error, an unsupported MIME type, missing size or bytes, then the size limit. A size of 0
     * fails as missing content even when bytes are present.
     */
    public boolean validate() {
        if (!StringUtils.isBlank(mError)) {
            return false;
        }

        if (!AttachmentSupport.isMimeTypeSupported(mMimeType)) {
            setError("Unsupported type: " + mMimeType);
            return false;
        }

        boolean valid = mFileSize > 0 && mRawData != null && mRawData.length != 0;
        if (!valid) {
            setError("Attachment content missing");
            return false;
        }

        if (!AttachmentSupport.isFileSizeLegal(mFileSize)) {
            setError("File too large (10 MB max)");
            return false;
        }

        return true;
    }
}
