/*
 * Holds one row of the selected_conversations_view view as a plain bean. A row covers the
 * conversation's subject, owner and members, unread count, avatar details, a summary of its last
 * message, the current member's own settings, its star state and its label count. The nested
 * SelectedConversationViewFields interface maps each column to a property through @Field. Its
 * @Entity annotation binds it to SelectedConversationViewAccess, with the same view name and
 * starred-then-latest sort as the generated accessor. Each property has a plain getter and setter
 * with no checks or conversion, so every value stays null until set.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.SelectedConversationViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

public class SelectedConversationView extends BaseViewModel {
	private static final long serialVersionUID = 1L;

	@Entity(daoParent = SelectedConversationViewAccess.class, scope = Scope.VIEW, value = "selected_conversations_view", sort = "starred DESC, last_message_at DESC")
	public interface SelectedConversationViewFields extends ServerEntityColumns {
		@Field("subject")
		String SUBJECT = "subject";
		@Field("ownerUserId")
		String OWNER_USER_ID = "owner_user_id";
		@Field("ownerContactId")
		String OWNER_CONTACT_ID = "owner_contact_id";
		@Field("memberNames")
		String MEMBER_NAMES = "member_names";
		@Field("memberCount")
		String MEMBER_COUNT = "member_count";
		@Field("unreadCount")
		String UNREAD_COUNT = "unread_count";
		@Field("latestValidUntil")
		String LATEST_VALID_UNTIL = "latest_valid_until";
		@Field("avatarUserId")
		String AVATAR_USER_ID = "avatar_user_id";
		@Field("avatarStatus")
		String AVATAR_STATUS = "avatar_status";
		@Field("avatarDisplayName")
		String AVATAR_DISPLAY_NAME = "avatar_display_name";
		@Field("lastMessageId")
		String LAST_MESSAGE_ID = "last_message_id";
		@Field("lastMessageAt")
		String LAST_MESSAGE_AT = "last_message_at";
		@Field("lastMessageValidUntil")
		String LAST_MESSAGE_VALID_UNTIL = "last_message_valid_until";
		@Field("lastMessageExpired")
		String LAST_MESSAGE_EXPIRED = "last_message_expired";
		@Field("lastMessageFrom")
		String LAST_MESSAGE_FROM = "last_message_from";
		@Field("lastMessageEncrypted")
		String LAST_MESSAGE_ENCRYPTED = "last_message_encrypted";
		@Field("lastMessageDecrypting")
		String LAST_MESSAGE_DECRYPTING = "last_message_decrypting";
		@Field("lastMessagePlainContent")
		String LAST_MESSAGE_PLAIN_CONTENT = "last_message_plain_content";
		@Field("lastMessageAttachmentCount")
		String LAST_MESSAGE_ATTACHMENT_COUNT = "last_message_attachment_count";
		@Field("selfMemberId")
		String SELF_MEMBER_ID = "self_member_id";
		@Field("muted")
		String MUTED = "muted";
		@Field("hidden")
		String HIDDEN = "hidden";
		@Field("removed")
		String REMOVED = "removed";
		@Field("moderator")
		String MODERATOR = "moderator";
		@Field("selfMemberUserOid")
		String SELF_MEMBER_USER_OID = "self_member_user_oid";
		@Field("starred")
		String STARRED = "starred";
		@Field("labelCount")
		String LABEL_COUNT = "label_count";

	}

	private String subject;
	/**
	 * The owner is given by two ids, a user id and a contact id, and each can be null
	 * independently of the other.
	 */
	private Long ownerUserId;
	private Long ownerContactId;
	/**
	 * memberNames is one String, not a list, while memberCount is a separate Long. Nothing here
	 * keeps the two in agreement.
	 */
	private String memberNames;
	private Long memberCount;
	private Long unreadCount;
	private Long attachmentCount;
	private Date latestValidUntil;
	private Long avatarUserId;
	private String avatarStatus;
	private String avatarDisplayName;
	private Long lastMessageId;
	private Date lastMessageAt;
	private Date lastMessageValidUntil;
	private Boolean lastMessageExpired;
	private String lastMessageFrom;
	private Boolean lastMessageEncrypted;
	private Boolean lastMessageDecrypting;
	/**
	 * Sits beside the lastMessageEncrypted and lastMessageDecrypting flags, but the bean does not
	 * link it to them, so all three are set independently.
	 */
	private String lastMessagePlainContent;
	private Long lastMessageAttachmentCount;
	/**
	 * selfMemberId is a Long, while selfMemberUserOid is a String. They are kept as separate
	 * columns with separate setters.
	 */
	private Long selfMemberId;
	private Boolean muted;
	private Boolean hidden;
	private Boolean removed;
	private Boolean moderator;
	private String selfMemberUserOid;
	/**
	 * Held as an Integer, not a Boolean. The default sort orders rows by this column descending,
	 * so higher values come first.
	 */
	private Integer starred;
	private Integer labelCount;

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getOwnerUserId() {
		return this.ownerUserId;
	}

	public void setOwnerUserId(Long ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public Long getOwnerContactId() {
		return this.ownerContactId;
	}

	public void setOwnerContactId(Long ownerContactId) {
		this.ownerContactId = ownerContactId;
	}

	public String getMemberNames() {
		return this.memberNames;
	}

	public void setMemberNames(String memberNames) {
		this.memberNames = memberNames;
	}

	public Long getMemberCount() {
		return this.memberCount;
	}

	public void setMemberCount(Long memberCount) {
		this.memberCount = memberCount;
	}

	/**
	 * Returns null when no count was set, which differs from 0 and throws NullPointerException if
	 * unboxed.
	 */
	public Long getUnreadCount() {
		return this.unreadCount;
	}

	public void setUnreadCount(Long unreadCount) {
		this.unreadCount = unreadCount;
	}

	public Long getAttachmentCount() {
		return this.attachmentCount;
	}

	public void setAttachmentCount(Long attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so mutating the result changes this bean.
	 * The same holds for every Date getter in this class.
	 */
	public Date getLatestValidUntil() {
		return this.latestValidUntil;
	}

	public void setLatestValidUntil(Date latestValidUntil) {
		this.latestValidUntil = latestValidUntil;
	}

	public Long getAvatarUserId() {
		return this.avatarUserId;
	}

	public void setAvatarUserId(Long avatarUserId) {
		this.avatarUserId = avatarUserId;
	}

	public String getAvatarStatus() {
		return this.avatarStatus;
	}

	public void setAvatarStatus(String avatarStatus) {
		this.avatarStatus = avatarStatus;
	}

	public String getAvatarDisplayName() {
		return this.avatarDisplayName;
	}

	public void setAvatarDisplayName(String avatarDisplayName) {
		this.avatarDisplayName = avatarDisplayName;
	}

	public Long getLastMessageId() {
		return this.lastMessageId;
	}

	public void setLastMessageId(Long lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public Date getLastMessageAt() {
		return this.lastMessageAt;
	}

	public void setLastMessageAt(Date lastMessageAt) {
		this.lastMessageAt = lastMessageAt;
	}

	public Date getLastMessageValidUntil() {
		return this.lastMessageValidUntil;
	}

	public void setLastMessageValidUntil(Date lastMessageValidUntil) {
		this.lastMessageValidUntil = lastMessageValidUntil;
	}

	public Boolean getLastMessageExpired() {
		return this.lastMessageExpired;
	}

	public void setLastMessageExpired(Boolean lastMessageExpired) {
		this.lastMessageExpired = lastMessageExpired;
	}

	public String getLastMessageFrom() {
		return this.lastMessageFrom;
	}

	public void setLastMessageFrom(String lastMessageFrom) {
		this.lastMessageFrom = lastMessageFrom;
	}

	public Boolean getLastMessageEncrypted() {
		return this.lastMessageEncrypted;
	}

	public void setLastMessageEncrypted(Boolean lastMessageEncrypted) {
		this.lastMessageEncrypted = lastMessageEncrypted;
	}

	public Boolean getLastMessageDecrypting() {
		return this.lastMessageDecrypting;
	}

	public void setLastMessageDecrypting(Boolean lastMessageDecrypting) {
		this.lastMessageDecrypting = lastMessageDecrypting;
	}

	public String getLastMessagePlainContent() {
		return this.lastMessagePlainContent;
	}

	public void setLastMessagePlainContent(String lastMessagePlainContent) {
		this.lastMessagePlainContent = lastMessagePlainContent;
	}

	public Long getLastMessageAttachmentCount() {
		return this.lastMessageAttachmentCount;
	}

	public void setLastMessageAttachmentCount(Long lastMessageAttachmentCount) {
		this.lastMessageAttachmentCount = lastMessageAttachmentCount;
	}

	public Long getSelfMemberId() {
		return this.selfMemberId;
	}

	public void setSelfMemberId(Long selfMemberId) {
		this.selfMemberId = selfMemberId;
	}

	/**
	 * muted, hidden, removed and moderator are Boolean wrappers, so an unset flag is null. Testing
	 * one with Boolean.TRUE.equals avoids the NullPointerException that unboxing would throw.
	 */
	public Boolean getMuted() {
		return this.muted;
	}

	public void setMuted(Boolean muted) {
		this.muted = muted;
	}

	public Boolean getHidden() {
		return this.hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getRemoved() {
		return this.removed;
	}

	public void setRemoved(Boolean removed) {
		this.removed = removed;
	}

	public Boolean getModerator() {
		return this.moderator;
	}

	public void setModerator(Boolean moderator) {
		this.moderator = moderator;
	}

	public String getSelfMemberUserOid() {
		return this.selfMemberUserOid;
	}

	public void setSelfMemberUserOid(String selfMemberUserOid) {
		this.selfMemberUserOid = selfMemberUserOid;
	}

	/**
	 * Returns the Integer as stored, which is null when setStarred has not been called.
	 */
	public Integer getStarred() {
		return this.starred;
	}

	public void setStarred(Integer starred) {
		this.starred = starred;
	}

	public Integer getLabelCount() {
		return this.labelCount;
	}

	public void setLabelCount(Integer labelCount) {
		this.labelCount = labelCount;
	}

}
