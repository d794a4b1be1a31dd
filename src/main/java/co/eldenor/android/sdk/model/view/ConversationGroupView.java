/*
 * Holds one row of conversation_groups_view. The nested ConversationGroupViewFields interface
 * pairs each column name with a property name via @Field, and the class keeps one nullable field
 * per property behind a plain getter and setter. The @Entity annotation names the view, scopes it
 * as VIEW, links it to ConversationGroupViewAccess and builds the default sort from NAME plus
 * COLLATE NOCASE ASC. That sort equals the literal the matching $$OrmAccessor returns.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ConversationGroupViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

public class ConversationGroupView extends BaseViewModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The sort is built by string concatenation: NAME + " COLLATE NOCASE ASC" yields name COLLATE
	 * NOCASE ASC. Renaming the NAME column therefore changes the sort here but not the literal in
	 * the accessor.
	 */
	@Entity(
		value = "conversation_groups_view",
		scope = Scope.VIEW,
		daoParent = ConversationGroupViewAccess.class,
		sort = ConversationGroupViewFields.NAME + " COLLATE NOCASE ASC"
	)
	public interface ConversationGroupViewFields extends ServerEntityColumns {
		@Field("conversationId")
		String CONVERSATION_ID = "conversation_id";

		@Field("groupId")
		String GROUP_ID = "group_id";

		@Field("removed")
		String REMOVED = "removed";

		@Field("name")
		String NAME = "name";

		@Field("shared")
		String SHARED = "shared";

		@Field("memberCount")
		String MEMBER_COUNT = "member_count";

		@Field("createdByUserId")
		String CREATED_BY_USER_ID = "created_by_user_id";

		@Field("createdByDisplayName")
		String CREATED_BY_DISPLAY_NAME = "created_by_display_name";
	}

	/**
	 * Boxed fields start null and stay null until set. Unboxing an unset one, for example
	 * getMemberCount() used in arithmetic, throws NullPointerException.
	 */
	private Long conversationId;
	private Long groupId;
	private Boolean removed;
	private String name;
	private Boolean shared;
	private Long memberCount;
	private Long createdByUserId;
	private String createdByDisplayName;

	public Long getConversationId() {
		return conversationId;
	}

	public void setConversationId(Long conversationId) {
		this.conversationId = conversationId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Boolean getRemoved() {
		return removed;
	}

	public void setRemoved(Boolean removed) {
		this.removed = removed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public Long getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Long memberCount) {
		this.memberCount = memberCount;
	}

	public Long getCreatedByUserId() {
		return createdByUserId;
	}

	public void setCreatedByUserId(Long createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public String getCreatedByDisplayName() {
		return createdByDisplayName;
	}

	public void setCreatedByDisplayName(String createdByDisplayName) {
		this.createdByDisplayName = createdByDisplayName;
	}
}
