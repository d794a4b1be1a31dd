/*
 * Holds one row of message_attachments_view: the attachment's file metadata, its encryption and
 * transfer status columns, and details of the message and conversation it belongs to. Each column
 * of the FULL projection in MessageAttachmentView$$OrmAccessor has a plain getter and setter here.
 * Two derived getters, getTransferType and getTransferState, fold the status fields and the
 * inherited oid into a TransferInfo and let TransferInfo classify it. The nested
 * MessageAttachmentViewFields interface maps each Java field name to its column and carries the
 * view name, access class and default sort.
 */
package co.eldenor.android.sdk.model.view;

import android.graphics.Bitmap;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.attachment.TransferInfo;
import co.eldenor.android.sdk.dao.view.MessageAttachmentViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.util.TypeUtils;

import java.util.Date;

/**
 * Every field is a boxed or reference type, so any of them may be null. The transfer logic below
 * passes flags and counts through TypeUtils instead of unboxing them directly, because unboxing a
 * null Boolean or Long would throw NullPointerException.
 */
public class MessageAttachmentView extends BaseViewModel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Identifiers of the owning message, its conversation and its sender. The sender is kept as
     * two separate columns, from_user_id and from_contact_id.
     */
    private Long messageId;
    private Long conversationId;
    private Long fromUserId;
    private Long fromContactId;
    /**
     * validUntil and expired are loaded as separate columns. Nothing in this class derives expired
     * from validUntil, so the two are kept exactly as they were read.
     */
    private Date validUntil;
    private Boolean expired;
    private Date sentAt;
    private String fromDisplayName;
    /**
     * Becomes serverFileAvailable in getTransferInfo, after passing through TypeUtils.isTrue.
     */
    private Boolean contentAvailable;
    private String contentType;
    private String fileName;
    /**
     * Stored beside fileName as separate columns. This class only holds these values and never
     * combines them.
     */
    private String fileNamePlain;
    private String fileNameContent;
    private String fileNameIv;
    /**
     * A Long, so sizes beyond the int range fit.
     */
    private Long fileSize;
    /**
     * encrypted and decrypting become the encrypted and decryptionActive inputs of TransferInfo.
     * decryptFailed is used differently: it feeds the download state.
     */
    private Boolean encrypted;
    private Boolean decrypting;
    private Boolean decryptFailed;
    /**
     * Like downloaded and downloading below, this pairs a done flag with an in-progress flag.
     * getTransferInfo hands each pair to TransferInfo.getUploadState or
     * TransferInfo.getDownloadState.
     */
    private Boolean uploaded;
    private Boolean uploading;
    /**
     * Unlike the flags around it, this is a Long count. getTransferInfo only tests it against 10
     * through TypeUtils.isGreaterThan, so the exact count matters only relative to that limit.
     */
    private Long uploadFailed;
    private Boolean downloaded;
    private Boolean downloading;
    /**
     * Download counterpart of uploadFailed, tested against the same limit of 10.
     */
    private Long downloadFailed;
    /**
     * Being non-blank by StringUtils.isBlank is what makes localFileAvailable true in
     * getTransferInfo.
     */
    private String localFileName;
    /**
     * Held in memory as an Android Bitmap although it maps to the thumbnail column. This class
     * does no encoding or decoding of the image.
     */
    private Bitmap thumbnail;
    /**
     * Conversation columns carried on each row of the view. Here they are plain values, and this
     * class does not keep them in step with the conversation itself.
     */
    private String conversationSubject;
    private String conversationMemberNames;
    private Date conversationCreatedAt;
    private Date conversationLastMessageAt;
    /**
     * Counts read from the view. They are boxed Integers, so an unset count is null rather than
     * zero.
     */
    private Integer starCount;
    private Integer pinCount;
    private Integer labelCount;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public Long getFromContactId() {
        return fromContactId;
    }

    public void setFromContactId(Long fromContactId) {
        this.fromContactId = fromContactId;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Boolean getContentAvailable() {
        return contentAvailable;
    }

    public void setContentAvailable(Boolean contentAvailable) {
        this.contentAvailable = contentAvailable;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNamePlain() {
        return fileNamePlain;
    }

    public void setFileNamePlain(String fileNamePlain) {
        this.fileNamePlain = fileNamePlain;
    }

    public String getFileNameContent() {
        return fileNameContent;
    }

    public void setFileNameContent(String fileNameContent) {
        this.fileNameContent = fileNameContent;
    }

    public String getFileNameIv() {
        return fileNameIv;
    }

    public void setFileNameIv(String fileNameIv) {
        this.fileNameIv = fileNameIv;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Boolean getDecrypting() {
        return decrypting;
    }

    public void setDecrypting(Boolean decrypting) {
        this.decrypting = decrypting;
    }

    public Boolean getDecryptFailed() {
        return decryptFailed;
    }

    public void setDecryptFailed(Boolean decryptFailed) {
        this.decryptFailed = decryptFailed;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Boolean getUploading() {
        return uploading;
    }

    public void setUploading(Boolean uploading) {
        this.uploading = uploading;
    }

    public Long getUploadFailed() {
        return uploadFailed;
    }

    public void setUploadFailed(Long uploadFailed) {
        this.uploadFailed = uploadFailed;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Boolean getDownloading() {
        return downloading;
    }

    public void setDownloading(Boolean downloading) {
        this.downloading = downloading;
    }

    public Long getDownloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(Long downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getConversationSubject() {
        return conversationSubject;
    }

    public void setConversationSubject(String conversationSubject) {
        this.conversationSubject = conversationSubject;
    }

    public String getConversationMemberNames() {
        return conversationMemberNames;
    }

    public void setConversationMemberNames(String conversationMemberNames) {
        this.conversationMemberNames = conversationMemberNames;
    }

    public Date getConversationCreatedAt() {
        return conversationCreatedAt;
    }

    public void setConversationCreatedAt(Date conversationCreatedAt) {
        this.conversationCreatedAt = conversationCreatedAt;
    }

    public Date getConversationLastMessageAt() {
        return conversationLastMessageAt;
    }

    public void setConversationLastMessageAt(Date conversationLastMessageAt) {
        this.conversationLastMessageAt = conversationLastMessageAt;
    }

    public Integer getStarCount() {
        return starCount;
    }

    public void setStarCount(Integer starCount) {
        this.starCount = starCount;
    }

    public Integer getPinCount() {
        return pinCount;
    }

    public void setPinCount(Integer pinCount) {
        this.pinCount = pinCount;
    }

    public Integer getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(Integer labelCount) {
        this.labelCount = labelCount;
    }
    
    /**
     * Returns what TransferInfo.getTransferType makes of a freshly built TransferInfo. Calling
     * this and getTransferState builds two separate snapshots, so a setter called between the two
     * calls can make their answers disagree.
     */
    public TransferInfo.TransferType getTransferType() {
        return TransferInfo.getTransferType(getTransferInfo());
    }
    
    /**
     * Follows the same path as getTransferType but asks TransferInfo.getTransferState. Nothing is
     * cached, so each call reflects the fields at that moment.
     */
    public TransferInfo.TransferState getTransferState() {
        return TransferInfo.getTransferState(getTransferInfo());
    }
    
    // Builds the transfer snapshot from the stored upload/download flags
    private synchronized TransferInfo getTransferInfo() {
        // A non-blank oid, read through the inherited getOid, sets serverRegistered.
        boolean serverRegistered = !StringUtils.isBlank(getOid());
        boolean localFileAvailable = !StringUtils.isBlank(localFileName);
        // This local variable shadows the field, so this.encrypted is needed to reach the field.
        // Each boxed flag is turned into a primitive by TypeUtils.isTrue before it reaches
        // TransferInfo.
        boolean encrypted = TypeUtils.isTrue(this.encrypted);
        boolean decryptionActive = TypeUtils.isTrue(this.decrypting);
        boolean serverFileAvailable = TypeUtils.isTrue(contentAvailable);
        // Both failure counts use the same fixed limit of 10, written as a long literal. Changing
        // the limit means changing both lines.
        boolean uploadFailedTooOften = TypeUtils.isGreaterThan(uploadFailed, 10l);
        boolean downloadFailedTooOften = TypeUtils.isGreaterThan(downloadFailed, 10l);
        // The upload state depends on three inputs: done, in progress and too many failures. How
        // these inputs are ranked is decided inside TransferInfo.getUploadState.
        TransferInfo.UploadState uploadState = TransferInfo.getUploadState(
            TypeUtils.isTrue(uploaded), TypeUtils.isTrue(uploading),
            uploadFailedTooOften);
        // The download state takes a fourth input, decryptFailed, so a failed decryption shows up
        // here and never in the upload state.
        TransferInfo.DownloadState downloadState = TransferInfo.getDownloadState(
            TypeUtils.isTrue(downloaded), TypeUtils.isTrue(downloading),
            downloadFailedTooOften, TypeUtils.isTrue(decryptFailed));
        // The constructor takes five positional booleans followed by the two states. The argument
        // order must match TransferInfo's constructor, and swapping two of the booleans still
        // compiles.
        TransferInfo xferInfo = new TransferInfo(serverRegistered,
            localFileAvailable, encrypted, decryptionActive,
            serverFileAvailable, uploadState, downloadState);
        return xferInfo;
    }

    /**
     * The view name must match getName and the sort must match getDefaultSortOrder in
     * MessageAttachmentView$$OrmAccessor.
     */
    @Entity(
        value = "message_attachments_view",
        daoParent = MessageAttachmentViewAccess.class,
        sort = "_id DESC",
        scope = Scope.VIEW
    )
    public interface MessageAttachmentViewFields extends ServerEntityColumns {
        @Field("thumbnail")
        String THUMBNAIL = "thumbnail";
    
        @Field("messageId")
        String MESSAGE_ID = "message_id";
    
        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";
    
        @Field("fromUserId")
        String FROM_USER_ID = "from_user_id";
    
        @Field("fromContactId")
        String FROM_CONTACT_ID = "from_contact_id";
    
        @Field("validUntil")
        String VALID_UNTIL = "valid_until";
    
        @Field("expired")
        String EXPIRED = "expired";
    
        @Field("sentAt")
        String SENT_AT = "sent_at";
    
        @Field("fromDisplayName")
        String FROM_DISPLAY_NAME = "from_display_name";
    
        @Field("contentAvailable")
        String CONTENT_AVAILABLE = "content_available";
    
        @Field("contentType")
        String CONTENT_TYPE = "content_type";
    
        @Field("fileName")
        String FILE_NAME = "file_name";
    
        @Field("fileNamePlain")
        String FILE_NAME_PLAIN = "file_name_plain";
    
        @Field("fileNameContent")
        String FILE_NAME_CONTENT = "file_name_content";
    
        @Field("fileNameIv")
        String FILE_NAME_IV = "file_name_iv";
    
        @Field("fileSize")
        String FILE_SIZE = "file_size";
    
        @Field("encrypted")
        String ENCRYPTED = "encrypted";
    
        @Field("decrypting")
        String DECRYPTING = "decrypting";
    
        @Field("decryptFailed")
        String DECRYPT_FAILED = "decrypt_failed";
    
        @Field("uploaded")
        String UPLOADED = "uploaded";
    
        @Field("uploading")
        String UPLOADING = "uploading";
    
        /**
         * UPLOAD_FAILED and DOWNLOAD_FAILED hold counts, matching the Long fields they map to, not
         * flags like their neighbours.
         */
        @Field("uploadFailed")
        String UPLOAD_FAILED = "upload_failed";
    
        @Field("downloaded")
        String DOWNLOADED = "downloaded";
    
        @Field("downloading")
        String DOWNLOADING = "downloading";
    
        @Field("downloadFailed")
        String DOWNLOAD_FAILED = "download_failed";
    
        @Field("localFileName")
        String LOCAL_FILE_NAME = "local_file_name";
    
        @Field("conversationSubject")
        String CONVERSATION_SUBJECT = "conversation_subject";
    
        @Field("conversationMemberNames")
        String CONVERSATION_MEMBER_NAMES = "conversation_member_names";
    
        @Field("conversationCreatedAt")
        String CONVERSATION_CREATED_AT = "conversation_created_at";
    
        @Field("conversationLastMessageAt")
        String CONVERSATION_LAST_MESSAGE_AT = "conversation_last_message_at";
    
        @Field("starCount")
        String STAR_COUNT = "star_count";
    
        @Field("pinCount")
        String PIN_COUNT = "pin_count";
    
        @Field("labelCount")
        String LABEL_COUNT = "label_count";

    }

}
