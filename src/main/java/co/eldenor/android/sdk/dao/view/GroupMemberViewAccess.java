/*
 * Defines the data access for the group_members_view view, where every query is filtered on a
 * single group_id value. There are three ways to reach the same rows: a Cursor, a CursorLoader and
 * a List built through getAll. fromCursor adds the member-specific columns, such as admin and
 * removed flags, user and contact ids, and name fields, on top of the base class fields.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.GroupMemberView;

import java.util.List;

public abstract class GroupMemberViewAccess extends BaseViewModelAccess<GroupMemberView> {

    public GroupMemberViewAccess(Context context) {
        super(context, GroupMemberView.class, "group_members_view");
    }

    /**
     * The only bind value is the group id, turned into a string to match the single group_id term.
     */
    public Cursor getCursorByGroup(String owner_oid, long groupId) {
        return super.getCursor(owner_oid, null, EldeNorMessengerProvider.columnEq("group_id"),
                new String[]{String.valueOf(groupId)}, null);
    }

    public CursorLoader getCursorLoaderByGroup(Context context, String owner_oid, long groupId) {
        return super.getCursorLoader(context, owner_oid, null,
                EldeNorMessengerProvider.columnEq("group_id"),
                new String[]{String.valueOf(groupId)}, null);
    }

    /**
     * The selection array is passed in the second argument position, where the cursor methods
     * above pass null; the group_id clause and its single argument follow. The final true flag is
     * passed through to getAll unchanged.
     */
    public List<GroupMemberView> getAllByGroupId(String owner_oid, long groupId, String[] selection) {
        return super.getAll(owner_oid, selection,
                EldeNorMessengerProvider.columnEq("group_id"),
                new String[]{String.valueOf(groupId)}, null, true);
    }

    @Override
    public GroupMemberView fromCursor(String user_oid, GroupMemberView entity, Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first; the column names below must exist in
        // group_members_view.
        GroupMemberView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setGroupId(this.getPositiveLong(cursor, "group_id"));
        model.setAdmin(this.getBoolean(cursor, "admin"));
        model.setRemoved(this.getBoolean(cursor, "removed"));
        model.setUserId(this.getPositiveLong(cursor, "user_id"));
        model.setFirstName(this.getString(cursor, "first_name"));
        model.setLastName(this.getString(cursor, "last_name"));
        model.setStatus(this.getString(cursor, "status"));
        model.setDisplayName(this.getString(cursor, "display_name"));
        model.setContactId(this.getPositiveLong(cursor, "contact_id"));
        return model;
    }

}
