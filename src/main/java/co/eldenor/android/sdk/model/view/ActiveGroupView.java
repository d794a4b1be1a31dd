/*
 * Mirrors the nine columns of active_groups_view as boxed fields with plain getters and setters. A
 * nested constants interface carries an @Entity that names the view, its access class and the
 * name-based sort that ActiveGroupView$$OrmAccessor also returns. Setters store values unchecked,
 * and unset fields read as null.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ActiveGroupViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * ActiveGroupView is the read-only interface for the active groups of which the authenticated user
 * is a member.
 */
public class ActiveGroupView extends BaseViewModel {
    /**
     * Fixed version for Java serialization, so it is not recomputed from the field list.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * shared and selfMemberAdmin are Boolean wrappers, so an unset value throws
     * NullPointerException when unboxed in a plain if test.
     */
    private Boolean shared;

    /**
     * The two counts are independent Longs. Nothing here ties conversationCount or memberCount to
     * any list size or keeps them non-negative.
     */
    private Long conversationCount;
    private Long memberCount;

    private Long createdByUserId;
    private String createdByDisplayName;

    /**
     * selfMemberId is a Long and selfMemberUserOid a String, so the two cannot be compared
     * directly.
     */
    private Long selfMemberId;
    private Boolean selfMemberAdmin;
    private String selfMemberUserOid;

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

    public Long getConversationCount() {
        return conversationCount;
    }

    public void setConversationCount(Long conversationCount) {
        this.conversationCount = conversationCount;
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

    public Long getSelfMemberId() {
        return selfMemberId;
    }

    public void setSelfMemberId(Long selfMemberId) {
        this.selfMemberId = selfMemberId;
    }

    public Boolean getSelfMemberAdmin() {
        return selfMemberAdmin;
    }

    public void setSelfMemberAdmin(Boolean selfMemberAdmin) {
        this.selfMemberAdmin = selfMemberAdmin;
    }

    public String getSelfMemberUserOid() {
        return selfMemberUserOid;
    }

    public void setSelfMemberUserOid(String selfMemberUserOid) {
        this.selfMemberUserOid = selfMemberUserOid;
    }

    /**
     * In SQLite a NULL name sorts before every text value, so under ASC rows without a name lead
     * the list.
     */
    @Entity(value = "active_groups_view",
            daoParent = ActiveGroupViewAccess.class,
            scope = Scope.VIEW,
            sort = "name COLLATE NOCASE ASC"
    )
    public interface ActiveGroupViewFields extends ServerEntityColumns {
        @Field("name")
        String NAME = "name";

        @Field("shared")
        String SHARED = "shared";

        @Field("conversationCount")
        String CONVERSATION_COUNT = "conversation_count";

        @Field("memberCount")
        String MEMBER_COUNT = "member_count";

        @Field("createdByUserId")
        String CREATED_BY_USER_ID = "created_by_user_id";

        @Field("createdByDisplayName")
        String CREATED_BY_DISPLAY_NAME = "created_by_display_name";

        @Field("selfMemberId")
        String SELF_MEMBER_ID = "self_member_id";

        @Field("selfMemberAdmin")
        String SELF_MEMBER_ADMIN = "self_member_admin";

        @Field("selfMemberUserOid")
        String SELF_MEMBER_USER_OID = "self_member_user_oid";
    }
}
