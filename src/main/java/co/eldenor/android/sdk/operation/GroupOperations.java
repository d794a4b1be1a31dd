/*
 * Creates and edits groups and their members for the signed-in user. Each change is written to the
 * user's local database first and then sent as a one-entity change set through saveAndSync.
 * Creation builds members from contacts, makes the calling user an admin member, and enforces at
 * least one and at most MAX_GROUP_SIZE members. Adding a member, or restoring a removed one,
 * checks the group's stored member count against the same limit. Changes to the removed and admin
 * flags share one partial-update path.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.MaxGroupSizeException;
import co.eldenor.android.sdk.locks.EntityCreationMutex;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiGroupMember;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupOperations extends BaseOperations {
    private static final String TAG = GroupOperations.class.getCanonicalName();

    /**
     * Counts the owner too: 50 contacts that exclude the caller become 51 members, and create then
     * throws MaxGroupSizeException.
     */
    public static final int MAX_GROUP_SIZE = 50;

    public static GroupModel create(SdkContext sdkContext, String groupName, List<ContactModel> memberContacts) throws MaxGroupSizeException {
        GroupModel group = generateGroup(sdkContext, groupName, memberContacts);
        validateGroup(group);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        // The local create and the sync both run while holding the shared EntityCreationMutex
        // instance, so they do not interleave with other code that locks that instance.
        synchronized (EntityCreationMutex.getInstance()) {
            GroupModel created = getGroupAccess().create(sdkContext.getUserId(), group, true, true);
            changeSet.addOrReplaceGroup(getGroupAccess().toParent(created));
            saveAndSync(sdkContext, changeSet);
            return created;
        }
    }

    /**
     * The member count here includes the owner appended by generateGroup.
     */
    private static void validateGroup(GroupModel group) throws MaxGroupSizeException {
        ArgUtils.notNull(group, "group");
        ArgUtils.notNull(group.getMembers(), "groupMembers");

        int memberCount = group.getMembers().size();

        ArgUtils.check(memberCount > 0, "New groups must have at least one member");
        if (memberCount > MAX_GROUP_SIZE) {
            throw new MaxGroupSizeException("New groups may have at most " + MAX_GROUP_SIZE + " members");
        }
    }

    /**
     * Writes a partial model carrying only id, ref and the new name. If no rows change it returns
     * false and sends nothing to the server.
     */
    public static boolean updateName(SdkContext sdkContext, long groupId, String groupName) {
        ArgUtils.notBlank(groupName, "groupName");

        ApiEntity baseRecord = getGroupAccess().getLink(sdkContext.getUserId(), groupId);
        ArgUtils.check(baseRecord != null, "No group found with id " + groupId);

        GroupModel group = new GroupModel();
        group.setId(baseRecord.getId());
        group.setRef(baseRecord.getRef());
        group.setName(groupName);

        int updated = getGroupAccess().update(sdkContext.getUserId(), group, false);
        if (updated < 1) {
            Log.w(TAG, "No rows changed while updating group record");
            return false;
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.addOrReplaceGroup(getGroupAccess().toParent(group));
        saveAndSync(sdkContext, changeSet);

        return true;
    }

    /**
     * Returns the existing record, without writing or syncing, when the contact's user is already
     * in the group. When the caller's own membership is reached during the scan, it must be an
     * admin or ArgUtils.check throws.
     */
    public static GroupMemberModel addMember(SdkContext sdkContext, long groupId, long memberId) throws MaxGroupSizeException {
        GroupModel group = getGroupAccess().get(sdkContext.getUserId(), groupId);
        ArgUtils.check(group != null, "No group found with id " + groupId);

        ApiContact memberContact = getContactAccess().get(sdkContext.getUserId(), memberId);
        ArgUtils.check(memberContact != null, "No contact found with id " + memberId);

        List<GroupMemberModel> existingMembers = getGroupMemberAccess().getByGroup(sdkContext.getUserId(), group, true);
        for (GroupMemberModel groupMember : existingMembers) {
            if (memberContact.getUser().getId().equals(groupMember.getUser().getId())) {
                Log.w(TAG, "Contact already exists as a member of the specified group");
                return groupMember;
            }

            if (sdkContext.getUserId().equals(groupMember.getUser().getId())) {
                ArgUtils.check(Boolean.TRUE.equals(groupMember.getAdmin()), "Unable to add group members as a non-admin");
            }
        }

        // Uses the group's stored memberCount rather than the size of the list fetched above.
        if (group.getMemberCount() >= MAX_GROUP_SIZE) {
            throw new MaxGroupSizeException("Max group size (" + MAX_GROUP_SIZE + " members) reached");
        }

        GroupMemberModel add = generateGroupMember(memberContact);
        // The group is referenced by id and ref only.
        ApiEntityLink groupLink = new ApiEntityLink<>();
        groupLink.setId(group.getId());
        groupLink.setRef(group.getRef());
        add.setGroup(groupLink);

        GroupMemberModel added = getGroupMemberAccess().create(sdkContext.getUserId(), add, false, true);
        if (added == null) {
            throw new RuntimeException("Failed to create new group member record");
        }

        // The group link is also set on the created record, so the synced change set tells the
        // server which group the member belongs to.
        added.setGroup(groupLink);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setGroupMembers(getGroupMemberAccess().toParent(Collections.singletonList(added)));
        saveAndSync(sdkContext, changeSet);

        return added;
    }

    /**
     * Removing a member also sets admin to false. Passing false or null for removed leaves admin
     * unchanged; false runs the capacity check when the member is currently removed.
     */
    public static boolean updateRemoved(SdkContext sdkContext, long groupMemberId, Boolean removed) throws MaxGroupSizeException {
        return updateMember(sdkContext, groupMemberId, removed, Boolean.TRUE.equals(removed) ? Boolean.FALSE : null);
    }

    /**
     * removed is null here, so the capacity check in updateMember cannot fire; the catch returns
     * false only for completeness.
     */
    public static boolean updateAdmin(SdkContext sdkContext, long groupMemberId, Boolean admin) {
        try {
            return updateMember(sdkContext, groupMemberId, null, admin);
        } catch (MaxGroupSizeException ignored) {
            // not applicable when removed == null
            return false;
        }
    }

    private static boolean updateMember(SdkContext sdkContext, long groupMemberId, Boolean removed, Boolean admin) throws MaxGroupSizeException {
        GroupMemberModel baseRecord = getGroupMemberAccess().get(sdkContext.getUserId(), groupMemberId);
        ArgUtils.check(baseRecord != null, "No group member found with id " + groupMemberId);

        // fetch parent group to check for max capacity
        GroupModel group = getGroupAccess().get(sdkContext.getUserId(), baseRecord.getGroup().getId());
        ArgUtils.check(group != null, "Failed to look up parent group for member update");
        // Only restoring a currently removed member counts against capacity. Example: a stored
        // memberCount of 50, removed false, and a record marked removed throws
        // MaxGroupSizeException.
        if (Boolean.FALSE.equals(removed) && Boolean.TRUE.equals(baseRecord.getRemoved()) && group.getMemberCount() >= MAX_GROUP_SIZE) {
            throw new MaxGroupSizeException("Max group size (" + MAX_GROUP_SIZE + " members) reached");
        }

        GroupMemberModel groupMember = new GroupMemberModel();
        groupMember.setId(baseRecord.getId());
        groupMember.setRef(baseRecord.getRef());

        // A call with both flags null returns false before any write or sync.
        boolean hasUpdates = false;
        if (removed != null) {
            groupMember.setRemoved(removed);
            hasUpdates = true;
        }

        if (admin != null) {
            groupMember.setAdmin(admin);
            hasUpdates = true;
        }

        if (!hasUpdates) {
            Log.d(TAG, "No group member fields updated");
            return false;
        }

        int updated = getGroupMemberAccess().update(sdkContext.getUserId(), groupMember, false);
        if (updated < 1) {
            Log.w(TAG, "No rows changed while updating group member record");
            return false;
        }

        // The partial model has no group link, so it is rebuilt from the stored record before
        // syncing so the change set names the member's group.
        ApiEntityLink groupLink = new ApiEntityLink<>();
        groupLink.setId(baseRecord.getGroup().getId());
        groupLink.setRef(baseRecord.getGroup().getRef());
        groupMember.setGroup(groupLink);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setGroupMembers(getGroupMemberAccess().toParent(Collections.singletonList(groupMember)));
        saveAndSync(sdkContext, changeSet);

        return true;
    }

    /**
     * Every contact becomes a non-admin member, except that the caller's own contact is made
     * admin. If the caller is absent, the owner is appended as admin. Example: 3 contacts without
     * the caller give 4 members and a memberCount of 4.
     */
    private static GroupModel generateGroup(SdkContext sdkContext, String groupName, List<ContactModel> memberContacts) {
        ArgUtils.notNull(memberContacts, "memberContacts");
        ArgUtils.check(!memberContacts.isEmpty(), "memberContacts cannot be empty");

        ApiUser owner = getUserAccess().get(sdkContext.getUserId(), sdkContext.getUserId());

        List<ApiGroupMember> members = new ArrayList<>();
        boolean isAdmin = false;

        for (ApiContact contact : memberContacts) {
            ApiGroupMember member = generateGroupMember(contact);

            if (sdkContext.getUserId().equals(member.getUser().getId())) {
                member.setAdmin(true);
                isAdmin = true;
            }

            members.add(member);
        }

        if (!isAdmin) {
            ApiGroupMember grantedAdmin = new ApiGroupMember();
            grantedAdmin.setUser(owner);
            grantedAdmin.setAdmin(true);
            members.add(grantedAdmin);
        }

        GroupModel group = new GroupModel();
        group.setName(groupName);
        group.setCreatedBy(owner);
        group.setMembers(members);
        group.setMemberCount((long) members.size());

        return group;
    }

    /**
     * New members start as non-admin; callers set admin where needed.
     */
    private static GroupMemberModel generateGroupMember(ApiContact contact) {
        ArgUtils.notNull(contact, "memberContact");
        ArgUtils.notNull(contact.getUser(), "memberContact.user");

        GroupMemberModel member = new GroupMemberModel();
        member.setUser(contact.getUser());
        member.setAdmin(false);

        return member;
    }
}
