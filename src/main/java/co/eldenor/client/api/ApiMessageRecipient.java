/*
 * Holds one recipient of a message: links to the message, a contact and a user, an address string,
 * and delivered and read flags with their times. Jackson writes the two dates through
 * IsoDateSerializer under snake_case keys. collectEntities appends the message, contact and user
 * links in that order after the superclass entries. copyFromRef with copy true resolves the same
 * three links with copy false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiMessageRecipient extends ApiEntityLink<ApiMessageRecipient> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiMessage> message;
	private ApiEntityLink<ApiContact> contact;
	private ApiEntityLink<ApiUser> user;
	private String address;
	/**
	 * delivered and deliveredAt have separate setters and nothing here keeps them in step, so
	 * either can be null while the other is set.
	 */
	private Boolean delivered;
	@JsonProperty("delivered_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date deliveredAt;
	/**
	 * read and readAt follow the same pattern as delivered: they are separate fields with separate
	 * setters and no check between them.
	 */
	private Boolean read;
	@JsonProperty("read_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date readAt;

	public ApiMessageRecipient() {

	}

	public ApiEntityLink<ApiMessage> getMessage() {
		return message;
	}

	public void setMessage(ApiEntityLink<ApiMessage> message) {
		this.message = message;
	}

	public ApiEntityLink<ApiContact> getContact() {
		return contact;
	}

	public void setContact(ApiEntityLink<ApiContact> contact) {
		this.contact = contact;
	}

	public ApiEntityLink<ApiUser> getUser() {
		return user;
	}

	public void setUser(ApiEntityLink<ApiUser> user) {
		this.user = user;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Boolean getDelivered() {
		return delivered;
	}

	public Boolean getRead() {
		return read;
	}

	public void setDelivered(Boolean delivered) {
		this.delivered = delivered;
	}

	public Date getDeliveredAt() {
		return deliveredAt;
	}

	public void setDeliveredAt(Date deliveredAt) {
		this.deliveredAt = deliveredAt;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Date getReadAt() {
		return readAt;
	}

	public void setReadAt(Date readAt) {
		this.readAt = readAt;
	}

	/**
	 * The links are added in the same order that copyFromRef resolves them: message, contact,
	 * user.
	 */
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, message);
		collectEntity(entities, contact);
		collectEntity(entities, user);
	}

	/**
	 * The message, contact and user links are resolved when copy is true.
	 */
	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		if (copy) {
			if (this.message != null) {
				// If the link is an ApiMessage, copy false makes it run only its superclass step,
				// so its recipient list, which holds this recipient, is not walked again.
				this.message.copyFromRef(entities, false);
			}
			if (this.contact != null) {
				this.contact.copyFromRef(entities, false);
			}
			if (this.user != null) {
				this.user.copyFromRef(entities, false);
			}
		}
	}
}
