/*
 * Maps rows of the "groups" table to and from GroupModel, and loads and saves each group's members
 * through GroupMemberAccess. loadNested fills the member list from the group_members rows that
 * point at this group. saveNested stamps each member with this group's link, saves it, and
 * replaces the list with the saved results. For a group with no server id, onPreSync and
 * updateBeforeSync ask GroupMemberAccess to resolve each member's user server id before the sync.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.model.api.GroupMemberModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiGroup;
import co.eldenor.client.api.ApiGroupMember;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupAccess extends BaseApiEntityAccess<GroupModel, ApiGroup> {
    public GroupAccess(Context context) {
        super(context, GroupModel.class, "groups");
    }

    @Override
    public GroupModel fromCursor(String userId, GroupModel modelInstance, Cursor cursor, boolean isNested) {
        modelInstance = super.fromCursor(userId, modelInstance, cursor, isNested);

        // The creator is fetched as a full user model and cast to a raw link, unlike the other
        // references, which use getLink.
        Long createdBy = getPositiveLong(cursor, "created_by_user_id");
        modelInstance.setCreatedBy((ApiEntityLink) EldeNorOrm.userModelAccess().get(userId, createdBy));

        modelInstance.setName(getString(cursor, "name"));
        modelInstance.setShared(getBoolean(cursor, "shared"));
        modelInstance.setConversationCount(getLong(cursor, "conversation_count"));
        modelInstance.setMemberCount(getLong(cursor, "member_count"));

        return modelInstance;
    }

    @Override
    public ContentValues toContentValues(String userId, GroupModel modelInstance, ContentValues cv) {
        cv = super.toContentValues(userId, modelInstance, cv);

        // The creator is written only when the user link resolves to a local id.
        Long createdBy = EldeNorOrm.userModelAccess().localId(userId, modelInstance.getCreatedBy());

        if (createdBy != null) {
            cv.put("created_by_user_id", createdBy);
        }

        if (modelInstance.getName() != null) {
            cv.put("name", modelInstance.getName());
        }

        if (modelInstance.getShared() != null) {
            cv.put("shared", asInteger(modelInstance.getShared()));
        }

        if (modelInstance.getConversationCount() != null) {
            cv.put("conversation_count", modelInstance.getConversationCount());
        }

        if (modelInstance.getMemberCount() != null) {
            cv.put("member_count", modelInstance.getMemberCount());
        }

        return cv;
    }

    @Override
    public GroupModel loadNested(String userId, GroupModel model, boolean isNested) {
        GroupMemberModel$$OrmAccessor groupMemberAccess = EldeNorOrm.groupMemberModelAccess();

        model.setMembers(
            groupMemberAccess.toParent(
                groupMemberAccess.getByGroup(userId, model, isNested)
            )
        );

        return model;
    }

    @Override
    public int saveNested(String userId, GroupModel model) {
        if (model.getMembers() != null) {
            List<ApiGroupMember> members = new ArrayList<ApiGroupMember>();
            BaseApiEntityAccess<GroupMemberModel, ApiGroupMember> memberAccess = EldeNorOrm.groupMemberModelAccess();

            for (ApiGroupMember member : model.getMembers()) {
                // The group link is rebuilt from this group's local id, so each saved member row's
                // group_id refers to this group.
                member.setGroup(getLink(userId, localId(userId, model)));
                member = (ApiGroupMember) memberAccess.save(userId, (GroupMemberModel) memberAccess.fromParent(member));

                if (member != null) {
                    members.add(member);
                }
            }

            // The model's list is replaced with the saved instances, which are the members
            // returned by the save calls.
            model.setMembers(members);
        }

        return 0;
    }

    @Override
    public boolean onPreSync(String userId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
        boolean aggregatedUpdate = false;

        if ((changeSet != null) && (changeSet.getGroups() != null)) {
            for (ApiGroup group : changeSet.getGroups()) {
                aggregatedUpdate |= updateBeforeSync(userId, group);
            }
        }

        return aggregatedUpdate;
    }

    /**
     * Skips groups that already have a server id. For a new group, each member's user link gets
     * its server id resolved from the stored member row, with ensureUserId set to true.
     */
    public boolean updateBeforeSync(String userId, ApiGroup group) throws TransactionUpdateException {
        if (!StringUtils.isBlank(group.getId())) {
            return false; // nothing to resolve
        }

        boolean aggregatedUpdate = false;
        GroupMemberAccess groupMemberAccess = EldeNorOrm.groupMemberModelAccess();

        if (group.getMembers() != null) {
            for (ApiGroupMember member : group.getMembers()) {
                aggregatedUpdate |= groupMemberAccess.updateBeforeSync(userId, member, true);
            }
        }

        return aggregatedUpdate;
    }
}
