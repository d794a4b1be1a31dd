/*
 * Extends ApiGroup with two counts kept only in the local groups table, and ties the class to that
 * table by name. GroupFields maps each property to its column. The @Entity nested value names
 * members, which the accessor copies between objects but does not store as a column.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.GroupAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiGroup;

public class GroupModel extends ApiGroup implements LocallyStored {

    /**
     * This count is stored locally in conversation_count. It is null on a new object, while a
     * stored row without a value gets the column default of 0.
     */
    private Long conversationCount;

    public Long getConversationCount() {
        return conversationCount;
    }

    public void setConversationCount (Long conversationCount) {
        this.conversationCount = conversationCount;
    }

    /**
     * Works the same way as conversationCount, backed by the member_count column.
     */
    private Long memberCount;

    public Long getMemberCount() {
        return memberCount;
    }

    public void setMemberCount (Long memberCount) {
        this.memberCount = memberCount;
    }

    @Override
    public Long getLocalId() {
        // This table string must match getTable and the accessor's getName.
        return ApiEntityUtils.getLocalId(this, "groups");
    }

    @Override
    public String getTable() {
        return "groups";
    }

    /** DB TABLE FIELDS */

    @Entity(
        value = "groups",
        daoParent = GroupAccess.class,
        parentClass = ApiGroup.class,
        nested = "members"
    )
    public interface GroupFields extends ServerEntityColumns {

        @Field(value = "createdBy", foreignKey = "users")
        String CREATED_BY_USER_ID = "created_by_user_id";
        @Field(value = "name")
        String NAME = "name";
        /**
         * Unlike the two counts, shared is not localOnly, so the accessor's conversions copy it.
         */
        @Field(value = "shared", columnDefault = "-1")
        String SHARED = "shared";
        @Field(value = "conversationCount", localOnly = true, columnDefault = "0")
        String CONVERSATION_COUNT = "conversation_count";
        @Field(value = "memberCount", localOnly = true, columnDefault = "0")
        String MEMBER_COUNT = "member_count";
    }
}
