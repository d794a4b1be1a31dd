/*
 * Maps rows of the conversation groups view, which lists the groups linked to a conversation, into
 * ConversationGroupView objects. As with the user's group list, a direct cursor and a CursorLoader
 * share one buildArgs. Here it filters by conversation id and then adds an optional name search
 * through appendSearchArgs.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.ConversationGroupView;

public abstract class ConversationGroupViewAccess extends BaseViewModelAccess<ConversationGroupView> {

	public ConversationGroupViewAccess(Context context) {
		super(context, ConversationGroupView.class, "conversation_groups_view");
	}

	/**
	 * Returns a cursor right away, filtered by conversation and search. The caller is responsible
	 * for closing it.
	 */
	public Cursor getCursorByConversationId(String selfMemberUserOid, long conversationId, String search) {
		Pair<String,String[]> args = buildArgs(conversationId,search);
		return super.getCursor(selfMemberUserOid, null, args.first, args.second, null);
	}

	/**
	 * Loader version of the same query, using the same arguments from buildArgs.
	 */
	public CursorLoader getCursorLoaderByConversationId(Context context, String selfMemberUserOid, long conversationId, String search) {
		Pair<String,String[]> args = buildArgs(conversationId,search);
		return super.getCursorLoader(context, selfMemberUserOid, null, args.first, args.second, null);
	}

	private Pair<String,String[]> buildArgs(long conversationId, String search) {
		// search field is the group name
		String selection = EldeNorMessengerProvider.columnEq("conversation_id");
		String[] selectionArgs = { String.valueOf(conversationId) };
		// The conversation id is the first argument. The base class appends the search condition
		// and its arguments for the name column after it.
		return appendSearchArgs(new Pair<>(selection,selectionArgs),"name",search);
	}

	@Override
	public ConversationGroupView fromCursor(String selfMemberUserOid, ConversationGroupView obj, Cursor cursor, boolean cloneObj) {
		// The base fields come first from super.fromCursor. Then come the link fields
		// (conversation, group, removed) and the group's own name, shared flag, size and creator.
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
		obj.setConversationId(getPositiveLong(cursor, "conversation_id"));
		obj.setGroupId(getPositiveLong(cursor, "group_id"));
		obj.setRemoved(getBoolean(cursor, "removed"));
		obj.setName(getString(cursor, "name"));
		obj.setShared(getBoolean(cursor, "shared"));
		obj.setMemberCount(getLong(cursor, "member_count"));
		obj.setCreatedByUserId(getPositiveLong(cursor, "created_by_user_id"));
		obj.setCreatedByDisplayName(getString(cursor, "created_by_display_name"));
		return obj;
	}
}
