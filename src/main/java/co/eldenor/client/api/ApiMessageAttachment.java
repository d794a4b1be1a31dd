/*
 * Holds one message attachment: a link back to its message, file name and content type metadata,
 * and a content source kept outside JSON. collectEntities adds the message link after the
 * superclass entries. copyFromRef with copy true resolves that link with copy false, so the walk
 * stops there.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.core.io.InputStreamSource;
import org.springframework.util.MultiValueMap;

public class ApiMessageAttachment extends ApiEntityLink<ApiMessageAttachment> implements Transferrable {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiMessage> message;
	private String iv;
	@JsonIgnore
	private InputStreamSource content;
	@JsonProperty("content_type")
	private String contentType;
	/**
	 * Boolean wrapper, so a key missing from JSON stays null rather than false; nothing in this
	 * class ties it to the content field.
	 */
	@JsonProperty("content_available")
	private Boolean contentAvailable;
	@JsonProperty("file_name")
	private String fileName;
	@JsonProperty("file_name_content")
	private String fileNameContent;
	@JsonProperty("file_name_iv")
	private String fileNameIv;

	public ApiMessageAttachment() {

	}

	public ApiEntityLink<ApiMessage> getMessage() {
		return message;
	}

	public void setMessage(ApiEntityLink<ApiMessage> message) {
		this.message = message;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public InputStreamSource getContent() {
		return content;
	}

	public void setContent(InputStreamSource content) {
		this.content = content;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, message);
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		if (copy) {
			if (this.message != null) {
				// If the link is an ApiMessage, copy false makes it run only its superclass step,
				// so its attachment list, which holds this attachment, is not walked again from
				// here.
				this.message.copyFromRef(entities, false);
			}
		}
	}
}
