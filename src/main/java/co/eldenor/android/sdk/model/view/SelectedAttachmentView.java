/*
 * Holds one row of the selected_attachments_view view as a plain bean: an attachment's file,
 * encryption and transfer state, plus its message, sender and conversation details and its star,
 * pin and label counts. The nested SelectedAttachmentViewFields interface names each column and,
 * through @Field, the property it pairs with. Its @Entity annotation ties it to
 * SelectedAttachmentViewAccess, with the view name and the created_at DESC sort that the generated
 * accessor also returns. Every property is a nullable object with a plain getter and setter, so
 * nothing here checks or converts values.
 */
package co.eldenor.android.sdk.model.view;

import android.graphics.Bitmap;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.SelectedAttachmentViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

public class SelectedAttachmentView extends BaseViewModel {
	private static final long serialVersionUID = 1L;

	@Entity(daoParent = SelectedAttachmentViewAccess.class, scope = Scope.VIEW, value = "selected_attachments_view", sort = "created_at DESC")
	public interface SelectedAttachmentViewFields extends ServerEntityColumns {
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
		@Field("thumbnail")
		String THUMBNAIL = "thumbnail";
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

	/**
	 * Every field starts as null until its setter runs. The flags are Boolean wrappers, so
	 * unboxing an unset one in an if statement throws NullPointerException.
	 */
	private Long messageId;
	private Long conversationId;
	private Long fromUserId;
	private Long fromContactId;
	private Date validUntil;
	private Boolean expired;
	private Date sentAt;
	private String fromDisplayName;
	private Boolean contentAvailable;
	private String contentType;
	private String fileName;
	private String fileNamePlain;
	private String fileNameContent;
	private String fileNameIv;
	private Long fileSize;
	private Boolean encrypted;
	private Boolean decrypting;
	private Boolean decryptFailed;
	private Boolean uploaded;
	private Boolean uploading;
	/**
	 * Held as a Long, unlike the Boolean uploaded and uploading beside it, so callers read a
	 * number here rather than true or false.
	 */
	private Long uploadFailed;
	private Boolean downloaded;
	private Boolean downloading;
	/**
	 * Also a Long, like uploadFailed, while downloaded and downloading are Boolean.
	 */
	private Long downloadFailed;
	private String localFileName;
	/**
	 * Kept as an in-memory Bitmap. setThumbnail stores the caller's reference, so the same object
	 * is shared rather than copied.
	 */
	private Bitmap thumbnail;
	private String conversationSubject;
	private String conversationMemberNames;
	private Date conversationCreatedAt;
	private Date conversationLastMessageAt;
	private Integer starCount;
	private Integer pinCount;
	private Integer labelCount;
	private String encoding;

	public Long getMessageId() {
		return this.messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getConversationId() {
		return this.conversationId;
	}

	public void setConversationId(Long conversationId) {
		this.conversationId = conversationId;
	}

	public Long getFromUserId() {
		return this.fromUserId;
	}

	public void setFromUserId(Long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public Long getFromContactId() {
		return this.fromContactId;
	}

	public void setFromContactId(Long fromContactId) {
		this.fromContactId = fromContactId;
	}

	public String getFromDisplayName() {
		return this.fromDisplayName;
	}

	public void setFromDisplayName(String fromDisplayName) {
		this.fromDisplayName = fromDisplayName;
	}

	/**
	 * Returns the stored Date object itself, not a copy. java.util.Date is mutable, so changing
	 * the returned object changes this bean's validUntil too. The same holds for sentAt,
	 * conversationCreatedAt and conversationLastMessageAt.
	 */
	public Date getValidUntil() {
		return this.validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * Can return null. The wrapper type lets an unset value stay distinct from false.
	 */
	public Boolean getExpired() {
		return this.expired;
	}

	public void setExpired(Boolean expired) {
		this.expired = expired;
	}

	public Date getSentAt() {
		return this.sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public Boolean getContentAvailable() {
		return this.contentAvailable;
	}

	public void setContentAvailable(Boolean contentAvailable) {
		this.contentAvailable = contentAvailable;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileNamePlain() {
		return this.fileNamePlain;
	}

	public void setFileNamePlain(String fileNamePlain) {
		this.fileNamePlain = fileNamePlain;
	}

	public String getFileNameContent() {
		return this.fileNameContent;
	}

	public void setFileNameContent(String fileNameContent) {
		this.fileNameContent = fileNameContent;
	}

	public String getFileNameIv() {
		return this.fileNameIv;
	}

	public void setFileNameIv(String fileNameIv) {
		this.fileNameIv = fileNameIv;
	}

	/**
	 * A null result means no size was set, which is distinct from a size of 0.
	 */
	public Long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Boolean getEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean getDecrypting() {
		return this.decrypting;
	}

	public void setDecrypting(Boolean decrypting) {
		this.decrypting = decrypting;
	}

	public Boolean getDecryptFailed() {
		return this.decryptFailed;
	}

	public void setDecryptFailed(Boolean decryptFailed) {
		this.decryptFailed = decryptFailed;
	}

	/**
	 * uploaded, uploading and uploadFailed are separate columns with independent setters. Nothing
	 * here keeps them consistent with each other, so several can be set at once. The same applies
	 * to the download and decrypt groups.
	 */
	public Boolean getUploaded() {
		return this.uploaded;
	}

	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}

	public Boolean getUploading() {
		return this.uploading;
	}

	public void setUploading(Boolean uploading) {
		this.uploading = uploading;
	}

	public Long getUploadFailed() {
		return this.uploadFailed;
	}

	public void setUploadFailed(Long uploadFailed) {
		this.uploadFailed = uploadFailed;
	}

	public Boolean getDownloaded() {
		return this.downloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		this.downloaded = downloaded;
	}

	public Boolean getDownloading() {
		return this.downloading;
	}

	public void setDownloading(Boolean downloading) {
		this.downloading = downloading;
	}

	public Long getDownloadFailed() {
		return this.downloadFailed;
	}

	public void setDownloadFailed(Long downloadFailed) {
		this.downloadFailed = downloadFailed;
	}

	/**
	 * Set independently of fileName, fileNamePlain and fileNameContent. The bean derives none of
	 * these from another.
	 */
	public String getLocalFileName() {
		return this.localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public Bitmap getThumbnail() {
		return this.thumbnail;
	}

	public void setThumbnail(Bitmap thumnail) {
		this.thumbnail = thumnail;
	}

	public String getConversationSubject() {
		return this.conversationSubject;
	}

	public void setConversationSubject(String conversationSubject) {
		this.conversationSubject = conversationSubject;
	}

	/**
	 * A single String, not a list. Any splitting into separate names is left to the reader.
	 */
	public String getConversationMemberNames() {
		return this.conversationMemberNames;
	}

	public void setConversationMemberNames(String conversationMemberNames) {
		this.conversationMemberNames = conversationMemberNames;
	}

	public Date getConversationCreatedAt() {
		return this.conversationCreatedAt;
	}

	public void setConversationCreatedAt(Date conversationCreatedAt) {
		this.conversationCreatedAt = conversationCreatedAt;
	}

	public Date getConversationLastMessageAt() {
		return this.conversationLastMessageAt;
	}

	public void setConversationLastMessageAt(Date conversationLastMessageAt) {
		this.conversationLastMessageAt = conversationLastMessageAt;
	}

	/**
	 * The star, pin and label counts are Integer wrappers and are null until set. Check for null
	 * before arithmetic, since unboxing null throws NullPointerException.
	 */
	public Integer getStarCount() {
		return this.starCount;
	}

	public void setStarCount(Integer starCount) {
		this.starCount = starCount;
	}

	public Integer getPinCount() {
		return this.pinCount;
	}

	public void setPinCount(Integer pinCount) {
		this.pinCount = pinCount;
	}

	public Integer getLabelCount() {
		return this.labelCount;
	}

	public void setLabelCount(Integer labelCount) {
		this.labelCount = labelCount;
	}

}
