/*
 * Loads an attachment stored in the database, looked up by the current user's id and a positive
 * row id. A redownloader is registered on the shared event bus in onPreLoad and unregistered in
 * onPostLoad. doLoad finds the record, fetches the content again when no local copy exists, copies
 * the metadata, then loads and decrypts the content. Any failure leaves an error in the details
 * and returns false. Equality and hashing use only the row id.
 */
package co.eldenor.android.sdk.attachment;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.exception.AttachmentRedownloadException;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

/**
 * Implementation of an AttachmentDetails source using a database id as input.
 * <p/>
 * Equality is overridden to match on the database id.
 */
public class AttachmentIdSource extends AttachmentDetailsSource {
    private static final String TAG = AttachmentIdSource.class.getName();

    private final SdkContext mSdkContext;
    private final long mId;
    private final AttachmentRedownloader mRedownloader;

    public AttachmentIdSource(SdkContext sdkContext, long id) {
        ArgUtils.notNull(sdkContext, "sdkContext");
        // Ids must be positive; 0 and below are rejected before any lookup.
        ArgUtils.check(id > 0, "id must be greater than 0");


        mSdkContext = sdkContext;
        mId = id;
        mRedownloader = new AttachmentRedownloader(sdkContext);
    }

    @Override
    public void onPreLoad() {
        SdkContext.getEventBus().register(mRedownloader);
    }

    @Override
    public void onPostLoad() {
        SdkContext.getEventBus().unregister(mRedownloader);
    }

    @Override
    public boolean doLoad() {
        try {
            MessageAttachmentModel attachment = EldeNorOrm.messageAttachmentModelAccess()
                    .get(mSdkContext.getUserId(), Long.valueOf(mId));
            if (attachment == null) {
                getAttachmentDetails().setError("Attachment not found");
                return false;
            }

            if (!AttachmentOperations.localContentAvailable(attachment)) {
                // A failed redownload has already recorded its exception message, so here the
                // method only returns false.
                if (!redownloadAttachment(attachment)) {
                    return false;
                }
            }

            // Metadata is copied before content, so the type, size and name are set even if
            // decryption then fails.
            return loadMetadata(attachment)
                    && loadContent(attachment);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load attachment source", ex);

            AttachmentDetails attachmentDetails = getAttachmentDetails();
            if (attachmentDetails.getError() == null) {
                attachmentDetails.setError("Load failed");
            }

            return false;
        }
    }

    private boolean redownloadAttachment(MessageAttachmentModel attachment) {
        try {
            mRedownloader.performRedownload(attachment);
            return true;
        } catch (AttachmentRedownloadException ex) {
            Log.e(TAG, "Redownload of attachment content failed", ex);
            getAttachmentDetails().setError(ex.getMessage());
            return false;
        }
    }

    /**
     * Always succeeds. The size comes from the stored record, and unlike the file source it is not
     * replaced by the decrypted byte count.
     */
    private boolean loadMetadata(MessageAttachmentModel attachment) {
        AttachmentDetails result = getAttachmentDetails();
        result.setMimeType(attachment.getContentType());
        result.setFileSize(attachment.getFileSize());
        result.setFileName(attachment.getFileNamePlain());
        if (StringUtils.isBlank(result.getFileName())) {
            // fall back to the stored file name when no plain file name is available
            result.setFileName(attachment.getFileName());
        }

        return true;
    }

    /**
     * Works in two stages: loading the encrypted content into the record, then decrypting it with
     * the SDK context. Each stage has its own error message, and an empty decrypt result counts as
     * a failure.
     */
    private boolean loadContent(MessageAttachmentModel attachment) {
        AttachmentDetails result = getAttachmentDetails();
        boolean loaded = AttachmentOperations.loadContent(attachment);
        if (!loaded) {
            Log.w(TAG, "Failed to load encrypted content for attachment " + mId);

            result.setError("Failed to load content");
            return false;
        }

        byte[] rawData = AttachmentOperations.decryptContent(mSdkContext, attachment);
        if (rawData == null || rawData.length == 0) {
            result.setError("Failed to decrypt content");
            return false;
        }

        result.setRawData(rawData);
        return true;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AttachmentIdSource)) {
            return false;
        }

        AttachmentIdSource other = (AttachmentIdSource) o;
        // Compares the primitive id only and ignores the context, so sources with the same id
        // under different users are equal.
        return mId == other.mId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(mId).hashCode();
    }
}
