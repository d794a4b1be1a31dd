/*
 * Maps the user's group view rows to ActiveGroupView objects. It offers the same filter either as
 * a direct cursor or as a CursorLoader. Both query methods get their selection and arguments from
 * buildArgs, so they always filter the same way: by the owning user's oid, plus an optional search
 * on the group name.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.ActiveGroupView;

public abstract class ActiveGroupViewAccess extends BaseViewModelAccess<ActiveGroupView> {

	public ActiveGroupViewAccess(Context context) {
		super(context, ActiveGroupView.class, "active_groups_view");
	}

	/**
	 * Returns a cursor right away. The caller is responsible for closing it.
	 */
	public Cursor getCursorBySelfMemberUserOid(String selfMemberUserOid, String search) {
		Pair<String, String[]> args = buildArgs(selfMemberUserOid, search);
		return super.getCursor(selfMemberUserOid, null, args.first, args.second, null);
	}

	/**
	 * Loader version of the cursor query, using the same arguments from buildArgs.
	 */
	public CursorLoader getCursorLoaderBySelfMemberUserOid(Context context, String selfMemberUserOid, String search) {
		Pair<String, String[]> args = buildArgs(selfMemberUserOid, search);
		return super.getCursorLoader(context, selfMemberUserOid, null, args.first, args.second, null);
	}

	private Pair<String,String[]> buildArgs(String selfMemberUserOid, String search) {
		// search field is the group name
		String selection = EldeNorMessengerProvider.columnEq("self_member_user_oid");
		String[] selectionArgs = { selfMemberUserOid };
		// Starts from the owner condition and its single argument, then passes that pair to
		// appendSearchArgs to add the search on the name column.
		return appendSearchArgs(new Pair<>(selection,selectionArgs), "name",search);
	}

	@Override
	public ActiveGroupView fromCursor(String selfMemberUserOid, ActiveGroupView obj, Cursor cursor, boolean cloneObj) {
		// The base fields come first from super.fromCursor. The group columns are then set on the
		// object it returns.
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
		obj.setName(getString(cursor, "name"));
		obj.setShared(getBoolean(cursor, "shared"));
		obj.setConversationCount(getLong(cursor, "conversation_count"));
		obj.setMemberCount(getLong(cursor, "member_count"));
		obj.setCreatedByUserId(getPositiveLong(cursor, "created_by_user_id"));
		obj.setCreatedByDisplayName(getString(cursor, "created_by_display_name"));
		obj.setSelfMemberId(getPositiveLong(cursor, "self_member_id"));
		obj.setSelfMemberAdmin(getBoolean(cursor, "self_member_admin"));
		obj.setSelfMemberUserOid(getString(cursor, "self_member_user_oid"));
		return obj;
	}
}
