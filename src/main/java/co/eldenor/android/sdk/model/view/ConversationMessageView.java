/*
 * Holds one row of conversation_messages_view. The nested ConversationMessageViewFields interface
 * pairs each column with a property name through @Field, and the class keeps one nullable field
 * per property behind a plain getter and setter. The @Entity annotation names the view, scopes it
 * as VIEW, links it to ConversationMessageViewAccess and assembles the default sort from the SENT
 * and SENT_AT constants around a literal created_at, giving the same clause the matching
 * $$OrmAccessor returns. Timestamps are java.util.Date objects, and the send, decrypt and read
 * states are separate Boolean flags.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ConversationMessageViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

public class ConversationMessageView extends BaseViewModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only SENT and SENT_AT come from constants: created_at is a plain literal here, and the
	 * accessor spells the whole clause out. Renaming any of these columns means editing each of
	 * those places by hand.
	 */
	@Entity(
		value = "conversation_messages_view",
		scope = Scope.VIEW,
		daoParent = ConversationMessageViewAccess.class,
		sort = ConversationMessageViewFields.SENT + " DESC, created_at ASC, " + ConversationMessageViewFields.SENT_AT + " ASC"
	)
	public interface ConversationMessageViewFields extends ServerEntityColumns {
		@Field("conversationId")
		String CONVERSATION_ID = "conversation_id";

		@Field("fromContactId")
		String FROM_CONTACT_ID = "from_contact_id";

		@Field("fromUserId")
		String FROM_USER_ID = "from_user_id";

		@Field("plainContent")
		String PLAIN_CONTENT = "plain_content";

		@Field("encrypted")
		String ENCRYPTED = "encrypted";

		@Field("decrypting")
		String DECRYPTING = "decrypting";

		@Field("decryptFailed")
		String DECRYPT_FAILED = "decrypt_failed";

		@Field("unread")
		String UNREAD = "unread";

		@Field("sent")
		String SENT = "sent";

		@Field("sentAt")
		String SENT_AT = "sent_at";

		@Field("sendFailed")
		String SEND_FAILED = "send_failed";

		@Field("recipientsCount")
		String RECIPIENTS_COUNT = "recipients_count";

		@Field("deliveredCount")
		String DELIVERED_COUNT = "delivered_count";

		@Field("readCount")
		String READ_COUNT = "read_count";

		@Field("attachmentCount")
		String ATTACHMENT_COUNT = "attachment_count";

		@Field("validUntil")
		String VALID_UNTIL = "valid_until";

		@Field("expired")
		String EXPIRED = "expired";

		@Field("fromDisplayName")
		String FROM_DISPLAY_NAME = "from_display_name";

		/**
		 * starred and pinned are the only constants here with localOnly = true. The other 19 use
		 * the single-value form, which leaves localOnly at the annotation's default. Both are
		 * still read into Integer fields and listed in the FULL projection.
		 */
		@Field(value = "starred", localOnly = true)
		String STARRED = "starred";

		@Field(value = "pinned", localOnly = true)
		String PINNED = "pinned";

		@Field("callout")
		String CALLOUT = "callout";
	}

	/**
	 * Every field is boxed and starts null. Unboxing an unset one, for example if (getUnread()),
	 * throws NullPointerException.
	 */
	private Long conversationId;
	private Boolean sent;
	/**
	 * sentAt and validUntil hold mutable Date objects that are stored and returned by reference. A
	 * caller that mutates a returned Date also changes this model's value.
	 */
	private Date sentAt;
	private Boolean sendFailed;
	private Date validUntil;
	private Boolean expired;
	private Integer recipientsCount; // how many participants
	private Integer deliveredCount; // how many received it
	private Integer readCount; // how many read it
	private Long attachmentCount; // how many attachments
	private String plainContent;
	private Boolean encrypted;
	private Boolean decrypting;
	private Boolean decryptFailed;
	private Boolean unread; // message has not been read by user
	/**
	 * fromContactId and fromUserId are separate nullable ids. fromDisplayName is stored on its own
	 * and is not derived from either id here.
	 */
	private Long fromContactId;
	private Long fromUserId;
	private String fromDisplayName; // display name of contact who sent message
	/**
	 * starred and pinned are Integer, not Boolean like the other state flags, so callers compare
	 * numbers rather than test truth. Either one may also be null.
	 */
	private Integer starred;
	private Integer pinned;
	private Boolean callout;

	public Long getConversationId() {
		return conversationId;
	}

	public void setConversationId(Long conversationId) {
		this.conversationId = conversationId;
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

	public Boolean getSendFailed() {
		return sendFailed;
	}

	public void setSendFailed(Boolean sendFailed) {
		this.sendFailed = sendFailed;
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

	public Long getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(Long attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public String getPlainContent() {
		return plainContent;
	}

	public void setPlainContent(String plainContent) {
		this.plainContent = plainContent;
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

	public Boolean getUnread() {
		return unread;
	}

	public void setUnread(Boolean unread) {
		this.unread = unread;
	}

	public Long getFromContactId() {
		return fromContactId;
	}

	public void setFromContactId(Long fromContactId) {
		this.fromContactId = fromContactId;
	}

	public Long getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(Long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromDisplayName() {
		return fromDisplayName;
	}

	public void setFromDisplayName(String fromDisplayName) {
		this.fromDisplayName = fromDisplayName;
	}

	public Integer getStarred() {
		return starred;
	}

	public void setStarred(Integer starred) {
		this.starred = starred;
	}

	public Integer getPinned() {
		return pinned;
	}

	public void setPinned(Integer pinned) {
		this.pinned = pinned;
	}

	public Boolean getCallout() {
		return callout;
	}

	public void setCallout(Boolean callout) {
		this.callout = callout;
	}
}
