/*
 * Holds one row of media_library_attachments_view, with six nullable properties mapped to columns
 * through @Field on the nested MediaLibraryConversationViewFields interface. The @Entity
 * annotation also links the view to MediaLibraryConversationViewAccess and builds the default sort
 * from the STARRED and LAST_CONTENT_AT constants. That sort matches the clause the $$OrmAccessor
 * returns.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.MediaLibraryConversationViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

public class MediaLibraryConversationView extends BaseViewModel {

	/**
	 * STARRED + " DESC, " + LAST_CONTENT_AT + " DESC" evaluates to starred DESC, last_content_at
	 * DESC, the same literal the accessor returns.
	 */
	@Entity(
		value = "media_library_attachments_view",
		scope = Scope.VIEW,
		daoParent = MediaLibraryConversationViewAccess.class,
		sort = MediaLibraryConversationViewFields.STARRED + " DESC, " + MediaLibraryConversationViewFields.LAST_CONTENT_AT + " DESC"
	)
	public interface MediaLibraryConversationViewFields extends ServerEntityColumns {
		@Field("subject")
		String SUBJECT = "subject";

		@Field("memberNames")
		String MEMBER_NAMES = "member_names";

		@Field("attachmentCount")
		String ATTACHMENT_COUNT = "attachment_count";

		@Field("starred")
		String STARRED = "starred";

		@Field("lastMessageAt")
		String LAST_MESSAGE_AT = "last_message_at";

		@Field("lastContentAt")
		String LAST_CONTENT_AT = "last_content_at";
	}

	private String subject;
	private String memberNames;
	private Long attachmentCount;
	/**
	 * starred is Integer and attachmentCount is Long, and both may be null, so unboxing either
	 * without a check can throw NullPointerException.
	 */
	private Integer starred;
	/**
	 * lastMessageAt and lastContentAt are separate columns, and only lastContentAt takes part in
	 * the default sort. The getters return the mutable Date by reference.
	 */
	private Date lastMessageAt;
	private Date lastContentAt;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMemberNames() {
		return memberNames;
	}

	public void setMemberNames(String memberNames) {
		this.memberNames = memberNames;
	}

	public Long getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(Long attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public Integer getStarred() {
		return starred;
	}

	public void setStarred(Integer starred) {
		this.starred = starred;
	}

	public Date getLastMessageAt() {
		return lastMessageAt;
	}

	public void setLastMessageAt(Date lastMessageAt) {
		this.lastMessageAt = lastMessageAt;
	}

	public Date getLastContentAt() {
		return lastContentAt;
	}

	public void setLastContentAt(Date lastContentAt) {
		this.lastContentAt = lastContentAt;
	}
}
