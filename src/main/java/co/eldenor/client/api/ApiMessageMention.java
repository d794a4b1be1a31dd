/*
 * Holds one mention inside a message: links to the message and to the mentioned user, a callout
 * flag, and start and length integers. It overrides only copyFromRef, so collecting entities uses
 * the superclass step alone.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.util.MultiValueMap;

public class ApiMessageMention extends ApiEntityLink<ApiMessageMention> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiMessage> message;
	private ApiEntityLink<ApiUser> user;
	/**
	 * All three scalar fields are wrappers, so a payload missing start or length leaves them null;
	 * callers should not unbox them without a check.
	 */
	@JsonProperty("callout")
	private Boolean callout;
	@JsonProperty("start")
	private Integer start;
	@JsonProperty("length")
	private Integer length;

	public ApiEntityLink<ApiMessage> getMessage() {
		return message;
	}

	public void setMessage(ApiEntityLink<ApiMessage> message) {
		this.message = message;
	}

	public ApiEntityLink<ApiUser> getUser() {
		return user;
	}

	public void setUser(ApiEntityLink<ApiUser> user) {
		this.user = user;
	}

	public Boolean getCallout() {
		return callout;
	}

	public void setCallout(Boolean callout) {
		this.callout = callout;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		// ApiMessage.copyFromRef does not pass its mentions here, so this branch runs only when a
		// mention is resolved on its own.
		if (copy) {
			if (this.message != null) {
				this.message.copyFromRef(entities, false);
			}
			if (this.user != null) {
				this.user.copyFromRef(entities, false);
			}
		}
	}
}
