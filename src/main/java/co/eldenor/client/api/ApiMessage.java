/*
 * Holds one message as a client-side API entity: its content fields, sender links, delivery counts
 * and timestamps, plus lists of cipher, attachment, recipient and mention children. Jackson maps
 * the snake_case JSON keys onto the camelCase fields, and writes the two dates through
 * IsoDateSerializer. collectEntities gathers the message and its linked entities into one
 * caller-supplied list. copyFromRef later resolves the message's links from a map of entities,
 * going deeper only into the child lists.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiMessage extends ApiEntityLink<ApiMessage> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiConversation> conversation;
	private List<ApiMessageCipher> ciphers;
	private List<ApiMessageAttachment> attachments;
	private List<ApiMessageRecipient> recipients;
	private List<ApiMessageMention> mentions;
	private String content;
	private String algorithm;
	private String iv;
	/**
	 * Mapped sender, kept apart from the fromUser and fromContact links below; copyFromRef
	 * resolves all three side by side and none is derived from another.
	 */
	private ApiMappedContact from;
	@JsonProperty("from_user")
	private ApiEntityLink<ApiUser> fromUser;
	@JsonProperty("from_contact")
	private ApiEntityLink<ApiContact> fromContact;
	@JsonProperty("from_address")
	private String fromAddress;
	/**
	 * The counts are Integer rather than int, so a payload without the key leaves them null
	 * instead of 0, and callers must check for null before doing arithmetic.
	 */
	@JsonProperty("recipients_count")
	private Integer recipientsCount;
	@JsonProperty("delivered_count")
	private Integer deliveredCount;
	@JsonProperty("read_count")
	private Integer readCount;
	/**
	 * Boolean wrapper, so null is possible and is distinct from false; unboxing a null value
	 * throws NullPointerException.
	 */
	private Boolean sent;
	/**
	 * Written through IsoDateSerializer under the key sent_at; the getter hands back the stored
	 * Date object itself, so changing that object changes this message.
	 */
	@JsonProperty("sent_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date sentAt;
	@JsonProperty("valid_until")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date validUntil;

	public ApiMessage() {
	}

	public ApiEntityLink<ApiConversation> getConversation() {
		return conversation;
	}

	public void setConversation(ApiEntityLink<ApiConversation> conversation) {
		this.conversation = conversation;
	}

	public List<ApiMessageCipher> getCiphers() {
		return ciphers;
	}

	public void setCiphers(List<ApiMessageCipher> ciphers) {
		this.ciphers = ciphers;
	}

	public List<ApiMessageAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<ApiMessageAttachment> attachments) {
		this.attachments = attachments;
	}

	public List<ApiMessageRecipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<ApiMessageRecipient> recipients) {
		this.recipients = recipients;
	}

	public List<ApiMessageMention> getMentions() {
		return mentions;
	}

	public void setMentions(List<ApiMessageMention> mentions) {
		this.mentions = mentions;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public ApiMappedContact getFrom() {
		return from;
	}

	public void setFrom(ApiMappedContact from) {
		this.from = from;
	}

	public ApiEntityLink<ApiUser> getFromUser() {
		return fromUser;
	}

	public void setFromUser(ApiEntityLink<ApiUser> fromUser) {
		this.fromUser = fromUser;
	}

	public ApiEntityLink<ApiContact> getFromContact() {
		return fromContact;
	}

	public void setFromContact(ApiEntityLink<ApiContact> fromContact) {
		this.fromContact = fromContact;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public Integer getRecipientsCount() {
		return recipientsCount;
	}

	public void setRecipientsCount(Integer recipientsCount) {
		this.recipientsCount = recipientsCount;
	}

	public Integer getDeliveredCount() {
		return deliveredCount;
	}

	public void setDeliveredCount(Integer deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

	public Integer getReadCount() {
		return readCount;
	}

	public void setReadCount(Integer readCount) {
		this.readCount = readCount;
	}

	public Boolean getSent() {
		return sent;
	}

	public void setSent(Boolean sent) {
		this.sent = sent;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * Runs the superclass step first, then adds each single link and then the cipher, attachment
	 * and recipient lists, in that order, to the same list; the list is filled in place and
	 * nothing is returned.
	 */
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, conversation);
		collectEntity(entities, from);
		collectEntity(entities, fromUser);
		collectEntity(entities, fromContact);
		collectEntities(entities, ciphers);
		collectEntities(entities, attachments);
		collectEntities(entities, recipients);
	}

	/**
	 * When copy is false only the superclass step runs and no child is touched. When copy is true,
	 * child lists are resolved with copy true so their own links resolve too. Conversation, from,
	 * fromUser and fromContact are resolved with copy false, which stops the recursion at one level.
	 */
	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		if (copy) {
			// Mentions are never resolved here. They keep whatever the superclass step left on
			// them.
			ApiEntity.copyFromRefs(this.recipients, entities, true);
			// Example: an attachment here whose message link points back to this message is
			// resolved with copy true, and it resolves that back-link with copy false, so this
			// message's child block does not run again and the walk ends instead of looping.
			ApiEntity.copyFromRefs(this.attachments, entities, true);
			ApiEntity.copyFromRefs(this.ciphers, entities, true);
			// Each single link may be null and is checked before use; the lists go straight to
			// ApiEntity.copyFromRefs without a check here.
			if (this.conversation != null) {
				this.conversation.copyFromRef(entities, false);
			}
			if (this.from != null) {
				this.from.copyFromRef(entities, false);
			}
			if (this.fromUser != null) {
				this.fromUser.copyFromRef(entities, false);
			}
			if (this.fromContact != null) {
				this.fromContact.copyFromRef(entities, false);
			}
		}
	}
}
