/*
 * Maps rows of the "group_members" table to and from GroupMemberModel, storing the user and group
 * as local row ids and rebuilding them as links on read. getByGroup lists a group's rows, and
 * isUserAdmin checks admin rights with a count query. Before a sync, updateBeforeSync fixes one
 * link per member that has no server id, either its user or its group, by copying that link from
 * the stored row. It throws TransactionUpdateException when the stored row has no server id for it
 * either.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiGroup;
import co.eldenor.client.api.ApiGroupMember;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.List;

public abstract class GroupMemberAccess extends BaseApiEntityAccess<GroupMemberModel, ApiGroupMember> {

    public GroupMemberAccess(Context context) {
        super(context, GroupMemberModel.class, "group_members");
    }

    @Override
    public GroupMemberModel fromCursor(String userId, GroupMemberModel modelInstance, Cursor cursor, boolean isNested) {
        modelInstance = super.fromCursor(userId, modelInstance, cursor, isNested);

        Long userId_ = getPositiveLong(cursor, "user_id");
        modelInstance.setUser(EldeNorOrm.userModelAccess().getLink(userId, userId_));

        Long groupId = getPositiveLong(cursor, "group_id");
        modelInstance.setGroup(EldeNorOrm.groupModelAccess().getLink(userId, groupId));

        modelInstance.setRemoved(getBoolean(cursor, "removed"));
        modelInstance.setAdmin(getBoolean(cursor, "admin"));

        return modelInstance;
    }

    @Override
    public ContentValues toContentValues(String userId, GroupMemberModel modelInstance, ContentValues cv) {
        cv = super.toContentValues(userId, modelInstance, cv);

        // Both links are converted to local ids up front. Each id is written only if it resolves,
        // so an unresolved link leaves its column out of the values.
        Long groupId = EldeNorOrm.groupModelAccess().localId(userId, modelInstance.getGroup());
        Long userId_ = EldeNorOrm.userModelAccess().localId(userId, modelInstance.getUser());

        if (groupId != null) {
            cv.put("group_id", groupId);
        }

        if (userId_ != null) {
            cv.put("user_id", userId_);
        }

        if (modelInstance.getRemoved() != null) {
            cv.put("removed", asInteger(modelInstance.getRemoved()));
        }

        if (modelInstance.getAdmin() != null) {
            cv.put("admin", asInteger(modelInstance.getAdmin()));
        }

        return cv;
    }

    /**
     * Returns all rows for the group, including removed ones. The result is null, not an empty
     * list, when the group link has no local id.
     */
    public List<GroupMemberModel> getByGroup(String userId, ApiEntityLink<ApiGroup> groupLink, boolean isNested) {
        Long groupId = EldeNorOrm.groupModelAccess().localId(userId, groupLink);
        List<GroupMemberModel> members = null;

        if (groupId != null) {
            members = getAll(userId, null, EldeNorMessengerProvider.columnEq("group_id"), EldeNorMessengerProvider.idAsArgs(groupId), null, isNested);
        }

        return members;
    }

    @Override
    public boolean onPreSync(String userId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
        boolean aggregatedUpdate = false;

        if ((changeSet != null) && (changeSet.getGroupMembers() != null)) {
            for (ApiGroupMember groupMember : changeSet.getGroupMembers()) {
                aggregatedUpdate |= updateBeforeSync(userId, groupMember, true);
            }
        }

        return aggregatedUpdate;
    }

    /**
     * Both ids are local row ids, bound in placeholder order: group, then user. Only a member that
     * is not removed (removed = -1) and has admin = 1 counts, so a removed admin returns false.
     */
    public boolean isUserAdmin(String userId, long groupId, long adminUserId) {
        String whereClause =
            EldeNorMessengerProvider.columnEq("group_id") + " AND " +
            EldeNorMessengerProvider.columnEq("user_id") + " AND " +
            "removed = -1 AND " +
            "admin = 1";

        String[] selectionArgs =
            DatabaseUtils.appendSelectionArgs(
                EldeNorMessengerProvider.idAsArgs(groupId),
                EldeNorMessengerProvider.idAsArgs(adminUserId)
            );

        return getCount(userId, whereClause, selectionArgs) > 0;
    }

    /**
     * Members that already have a server id are skipped. Otherwise the stored row is loaded by
     * local id. ensureUserId chooses the link to fix: true fixes the user, false fixes the group.
     */
    public boolean updateBeforeSync(String userId, ApiGroupMember groupMember, boolean ensureUserId) throws TransactionUpdateException {
        if (!StringUtils.isBlank(groupMember.getId())) {
            return false; // nothing to resolve
        }

        ApiGroupMember groupMemberCheck = get(userId, localId(userId, groupMember));
        return (!ensureUserId) ? requireGroupId(groupMember, groupMemberCheck) : requireUserId(groupMember, groupMemberCheck);
    }

    /**
     * Acts only when the member's group link has a blank server id. It copies the stored row's
     * group link and returns true, or throws when that link is missing or has no server id either.
     */
    private boolean requireGroupId(ApiGroupMember groupMember, ApiGroupMember groupMemberCheck) throws TransactionUpdateException {
        if ((groupMember.getGroup() != null) && (StringUtils.isBlank(groupMember.getGroup().getId()))) {
            if ((groupMemberCheck.getGroup() == null) || StringUtils.isBlank(groupMemberCheck.getGroup().getId())) {
                throw new TransactionUpdateException("Cannot resolve server-side id for groupMember's group entity");
            } else {
                groupMember.setGroup(groupMemberCheck.getGroup());
                return true;
            }
        }

        return false;
    }

    /**
     * Same rule as requireGroupId, applied to the user link.
     */
    private boolean requireUserId(ApiGroupMember groupMember, ApiGroupMember groupMemberCheck) throws TransactionUpdateException {
        if ((groupMember.getUser() != null) && (StringUtils.isBlank(groupMember.getUser().getId()))) {
            if ((groupMemberCheck.getUser() == null) || StringUtils.isBlank(groupMemberCheck.getUser().getId())) {
                throw new TransactionUpdateException("Cannot resolve server-side id for groupMember's user entity");
            } else {
                groupMember.setUser(groupMemberCheck.getUser());
                return true;
            }
        }

        return false;
    }
}
