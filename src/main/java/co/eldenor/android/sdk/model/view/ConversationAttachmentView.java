/*
 * Holds one row of conversation_attachments_view. The nested ConversationAttachmentViewFields
 * interface pairs each column name with a property name through @Field, and the class keeps one
 * boxed field per property behind a plain getter and setter. The @Entity annotation on the
 * interface names the view, scopes it as Scope.VIEW, ties it to ConversationAttachmentViewAccess
 * and sets the default sort to conversation_id, which the matching $$OrmAccessor repeats as
 * literal strings. The interface also extends ServerEntityColumns, whose constants are not
 * redeclared here.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ConversationAttachmentViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

public class ConversationAttachmentView extends BaseViewModel {
	private static final long serialVersionUID = 1L;
	
	@Entity(
		value = "conversation_attachments_view",
		scope = Scope.VIEW,
		daoParent = ConversationAttachmentViewAccess.class,
		sort = ConversationAttachmentViewFields.CONVERSATION_ID
	)
	public interface ConversationAttachmentViewFields extends ServerEntityColumns {
		@Field("conversationId")
		String CONVERSATION_ID = "conversation_id";

		@Field("messageId")
		String MESSAGE_ID = "message_id";

		@Field("contentType")
		String CONTENT_TYPE = "content_type";

		@Field("contentAvailable")
		String CONTENT_AVAILABLE = "content_available";

		@Field("encrypted")
		String ENCRYPTED = "encrypted";

		@Field("decryptFailed")
		String DECRYPT_FAILED = "decrypt_failed";

		@Field("downloaded")
		String DOWNLOADED = "downloaded";

		@Field("uploaded")
		String UPLOADED = "uploaded";

		@Field("uploading")
		String UPLOADING = "uploading";

		@Field("downloading")
		String DOWNLOADING = "downloading";

		@Field("fileName")
		String FILE_NAME = "file_name";

		@Field("fileNamePlain")
		String FILE_NAME_PLAIN = "file_name_plain";

		@Field("fileSize")
		String FILE_SIZE = "file_size";

		@Field("localFileName")
		String LOCAL_FILE_NAME = "local_file_name";

		@Field("starCount")
		String STAR_COUNT = "star_count";

		@Field("pinCount")
		String PIN_COUNT = "pin_count";

		@Field("labelCount")
		String LABEL_COUNT = "label_count";
	}

	/**
	 * Every field is a boxed type and starts as null, so any getter can return null. Code that
	 * unboxes directly, such as if (getEncrypted()), throws NullPointerException in that case.
	 */
	private Long conversationId;
	private Long messageId;
	private String contentType;
	private Boolean contentAvailable;
	private Boolean encrypted;
	private Boolean decryptFailed;
	private Boolean downloaded;
	private Boolean uploaded;
	private Boolean uploading;
	private Boolean downloading;
	private String fileName;
	private String fileNamePlain;
	/**
	 * Held as Long, so values above Integer.MAX_VALUE (2,147,483,647) fit without overflow.
	 */
	private Long fileSize;
	private String localFileName;
	private Integer starCount;
	private Integer pinCount;
	private Integer labelCount;

	/**
	 * The accessors only store and return the reference, with no validation, defaulting or
	 * copying; a null passed to a setter is read back as null.
	 */
	public Long getConversationId() {
		return conversationId;
	}

	public void setConversationId(Long conversationId) {
		this.conversationId = conversationId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Boolean getContentAvailable() {
		return contentAvailable;
	}

	public void setContentAvailable(Boolean contentAvailable) {
		this.contentAvailable = contentAvailable;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean getDecryptFailed() {
		return decryptFailed;
	}

	public void setDecryptFailed(Boolean decryptFailed) {
		this.decryptFailed = decryptFailed;
	}

	public Boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		this.downloaded = downloaded;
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

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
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
	 * This pair sits after the count accessors, out of declaration order, but it reads and writes
	 * the downloading flag declared among the other Boolean fields.
	 */
	public Boolean getDownloading() {
		return downloading;
	}

	public void setDownloading(Boolean downloading) {
		this.downloading = downloading;
	}
}
