/*
 * Gives ApiGroupMember a local identity in the group_members table. Through GroupMemberFields it
 * declares four columns, two of them foreign keys, plus one index on group_id. The accessor's
 * table definition, index map and defaults match these annotations.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.GroupMemberAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiGroupMember;

public class GroupMemberModel extends ApiGroupMember implements LocallyStored {

    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "group_members");
    }

    @Override
    public String getTable() {
        return "group_members";
    }

    /** DB TABLE FIELDS */

    @Entity(
        value = "group_members",
        daoParent = GroupMemberAccess.class,
        parentClass = ApiGroupMember.class
    )
    @Indexes({
            // This declaration produces the at_orm_group_members_group_id_idx entry in the
            // accessor's index map, covering lookups of members by group_id.
            @Index(columns = {GroupMemberFields.GROUP_ID})
    })
    public interface GroupMemberFields extends ServerEntityColumns {

        // foreignKey names the referenced table, which becomes FOREIGN KEY (group_id) REFERENCES
        // groups(_id). value names the model property group.
        @Field(value = "group", foreignKey = "groups")
        String GROUP_ID = "group_id";
        @Field(value = "user", foreignKey = "users")
        String USER_ID = "user_id";
        @Field(value = "admin", columnDefault = "-1")
        String ADMIN = "admin";
        @Field(value = "removed", columnDefault = "-1")
        String REMOVED = "removed";
    }
}
