/*
 * Holds one message attachment both as the API object it extends and as a row of the local
 * message_attachments table. The fields inherited from ApiMessageAttachment are shared with the
 * server, while the fields declared here are local-only state such as the plain file name, size,
 * upload and download flags, local file path, thumbnail bytes and counters. The nested
 * MessageAttachmentFields interface names every column and carries the @Entity, @Index and @Field
 * annotations; the accessor class repeats those names, defaults and indexes in its DDL and
 * projection lists. The thumbnail is stored as bytes and decoded into a Bitmap on first use.
 */
package co.eldenor.android.sdk.model.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.MessageAttachmentAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiMessageAttachment;

/**
 * LocallyStored ties the model to its table through getLocalId and getTable, both keyed on
 * "message_attachments".
 */
public class MessageAttachmentModel extends ApiMessageAttachment implements LocallyStored {
    @Override
    public Long getLocalId() {
        // Passes this model and the table name to ApiEntityUtils.getLocalId, which supplies the
        // local row id.
        return ApiEntityUtils.getLocalId(this, "message_attachments");
    }

    @Override
    public String getTable() {
        // Must match the name in @Entity and in the accessor's getName, or lookups and DDL would
        // point at different tables.
        return "message_attachments";
    }

    /**
     * Fields from here to labelCount exist only on the device; toParent and fromParent do not copy
     * them.
     */
    private String fileNamePlain;
    private Long fileSize;
    private Boolean encrypted;
    private Boolean decrypting;
    private Boolean decryptFailed;
    private Boolean uploaded;
    private Boolean uploading;
    /**
     * uploadFailed and downloadFailed are Long, while the other status fields are Boolean; their
     * columns still default to -1 like the flags.
     */
    private Long uploadFailed;
    private Boolean downloaded;
    private Boolean downloading;
    private Long downloadFailed;
    private String localFileName;
    /**
     * Decoded Bitmap cache; it is not stored in the database, only thumbnailBytes is.
     */
    private Bitmap thumbnail;
    /**
     * Raw image bytes held in the thumbnail BLOB column.
     */
    private byte[] thumbnailBytes;
    private Integer starCount;
    private Integer pinCount;
    private Integer labelCount;

    /**
     * Declares the table, the DAO base class and the API parent type for this entity, and its
     * three indexes; the accessor's getIndexDefinitions builds the same three indexes with
     * matching column order and WHERE clauses.
     */
    @Entity(value = "message_attachments",
            daoParent = MessageAttachmentAccess.class,
            parentClass = ApiMessageAttachment.class)
    @Indexes(value = {
            @Index(columns = {MessageAttachmentFields.MESSAGE_ID,
                    MessageAttachmentFields.ENCRYPTED,
                    MessageAttachmentFields.CONTENT_AVAILABLE,
                    "created_at",
                    MessageAttachmentFields.CONTENT_TYPE}
            ),

            // upload
            @Index(columns = {"oid",
                    MessageAttachmentFields.DOWNLOADED,
                    MessageAttachmentFields.UPLOADED,
                    MessageAttachmentFields.UPLOAD_FAILED,
                    MessageAttachmentFields.LOCAL_FILE_NAME},
                    where = "oid IS NOT NULL AND "
                    + MessageAttachmentFields.DOWNLOADED + " = -1 AND "
                    + MessageAttachmentFields.UPLOADED + " = -1 AND "
                    + MessageAttachmentFields.LOCAL_FILE_NAME + " IS NOT NULL"
            ),

            // download
            @Index(columns = {"oid DESC",
                    MessageAttachmentFields.DOWNLOADED,
                    MessageAttachmentFields.CONTENT_AVAILABLE,
                    MessageAttachmentFields.DOWNLOADED,
                    MessageAttachmentFields.DECRYPT_FAILED,
                    MessageAttachmentFields.LOCAL_FILE_NAME,
                    MessageAttachmentFields.DOWNLOAD_FAILED},
                    where = "oid IS NOT NULL AND "
                    + MessageAttachmentFields.CONTENT_AVAILABLE + " = 1 AND "
                    + MessageAttachmentFields.DOWNLOADED + " = -1 AND "
                    + MessageAttachmentFields.DECRYPT_FAILED + " = -1 AND "
                    + MessageAttachmentFields.LOCAL_FILE_NAME + " IS NULL"
            )
    })
    public interface MessageAttachmentFields extends ServerEntityColumns {
        // foreignKey ties message_id to the messages table; value names the "message" property
        // that the column maps to.
        @Field(foreignKey = "messages", value = "message")
        String MESSAGE_ID = "message_id";
        @Field(value = "iv")
        String IV = "iv";
        // saveLocal = false keeps content out of the table and out of the FULL projection; it only
        // travels between the model and the API object.
        @Field(saveLocal = false, value = "content")
        String CONTENT = "content";
        // Each value is a property name and the string is its column name, so contentType maps to
        // content_type.
        @Field(value = "contentType")
        String CONTENT_TYPE = "content_type";
        // columnDefault "-1" becomes both DEFAULT -1 in the DDL and the "-1" entry in
        // initDefaults.
        @Field(value = "contentAvailable", columnDefault = "-1")
        String CONTENT_AVAILABLE = "content_available";
        @Field(value = "fileName")
        String FILE_NAME = "file_name";
        @Field(value = "fileNameContent")
        String FILE_NAME_CONTENT = "file_name_content";
        @Field(value = "fileNameIv")
        String FILE_NAME_IV = "file_name_iv";
        // localOnly marks fields that have a column but are absent from ApiMessageAttachment.
        @Field(value = "fileNamePlain", localOnly = true)
        String FILE_NAME_PLAIN = "file_name_plain";
        @Field(value = "fileSize", localOnly = true, columnDefault = "0")
        String FILE_SIZE = "file_size";
        @Field(value = "encrypted", localOnly = true, columnDefault = "-1")
        String ENCRYPTED = "encrypted";
        @Field(value = "decrypting", localOnly = true, columnDefault = "-1")
        String DECRYPTING = "decrypting";
        @Field(value = "decryptFailed", localOnly = true, columnDefault = "-1")
        String DECRYPT_FAILED = "decrypt_failed";
        @Field(value = "uploaded", localOnly = true, columnDefault = "-1")
        String UPLOADED = "uploaded";
        @Field(value = "uploading", localOnly = true, columnDefault = "-1")
        String UPLOADING = "uploading";
        @Field(value = "uploadFailed", localOnly = true, columnDefault = "-1")
        String UPLOAD_FAILED = "upload_failed";
        @Field(value = "downloaded", localOnly = true, columnDefault = "-1")
        String DOWNLOADED = "downloaded";
        @Field(value = "downloading", localOnly = true, columnDefault = "-1")
        String DOWNLOADING = "downloading";
        @Field(value = "downloadFailed", localOnly = true, columnDefault = "-1")
        String DOWNLOAD_FAILED = "download_failed";
        @Field(value = "localFileName", localOnly = true)
        String LOCAL_FILE_NAME = "local_file_name";
        // The property name thumbnailBytes differs from the column name thumbnail, so the BLOB
        // column maps to the byte array, not to the Bitmap field.
        @Field(value = "thumbnailBytes", localOnly = true)
        String THUMBNAIL = "thumbnail";
        // Counters default to 0, unlike the -1 status flags.
        @Field(value = "starCount", localOnly = true, columnDefault = "0")
        String STAR_COUNT = "star_count";
        @Field(value = "pinCount", localOnly = true, columnDefault = "0")
        String PIN_COUNT = "pin_count";
        @Field(value = "labelCount", localOnly = true, columnDefault = "0")
        String LABEL_COUNT = "label_count";
    }

    /**
     * No-argument constructor, used by fromParent; every field starts null.
     */
    public MessageAttachmentModel() {
    }

    public String getFileNamePlain() {
        return fileNamePlain;
    }

    public void setFileNamePlain(String value) {
        this.fileNamePlain = value;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long value) {
        this.fileSize = value;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Boolean value) {
        this.encrypted = value;
    }

    public Boolean getDecrypting() {
        return decrypting;
    }

    public void setDecrypting(Boolean value) {
        this.decrypting = value;
    }

    public Boolean getDecryptFailed() {
        return decryptFailed;
    }

    public void setDecryptFailed(Boolean value) {
        this.decryptFailed = value;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean value) {
        this.uploaded = value;
    }

    public Boolean getUploading() {
        return uploading;
    }

    public void setUploading(Boolean value) {
        this.uploading = value;
    }

    public Long getUploadFailed() {
        return uploadFailed;
    }

    public void setUploadFailed(Long value) {
        this.uploadFailed = value;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean value) {
        this.downloaded = value;
    }

    public Boolean getDownloading() {
        return downloading;
    }

    public void setDownloading(Boolean value) {
        this.downloading = value;
    }

    public Long getDownloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(Long value) {
        this.downloadFailed = value;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String value) {
        this.localFileName = value;
    }

    public Bitmap getThumbnail() {
        // Decodes only when no Bitmap is cached and bytes exist; if decoding returns null, the
        // next call tries again.
        if (thumbnail == null && thumbnailBytes != null) {
            // For example, after setThumbnailBytes with valid image bytes and no earlier call, the
            // first getThumbnail decodes them and later calls return the same Bitmap object.
            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
        }

        // Once a Bitmap is cached, later setThumbnailBytes calls do not change what is returned;
        // setThumbnail(null) makes the next call decode the current bytes.
        return thumbnail;
    }

    public Integer getStarCount() {
        return starCount;
    }

    public void setStarCount(Integer value) {
        this.starCount = value;
    }

    public Integer getPinCount() {
        return pinCount;
    }

    public void setPinCount(Integer value) {
        this.pinCount = value;
    }

    public Integer getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(Integer value) {
        this.labelCount = value;
    }

    /**
     * Sets the cached Bitmap directly without touching thumbnailBytes, so only the bytes, not this
     * Bitmap, reach the thumbnail column.
     */
    public void setThumbnail(Bitmap value) {
        this.thumbnail = value;
    }

    public byte[] getThumbnailBytes() {
        return thumbnailBytes;
    }

    /**
     * Replaces the stored bytes but leaves any cached Bitmap in place.
     */
    public void setThumbnailBytes(byte[] value) {
        this.thumbnailBytes = value;
    }
}
