/*
 * Reads the conversation members view for a single conversation. It offers a cursor, a loader, a
 * list with an optional column projection, and a list of active members only. Each query filters
 * on conversation_id through columnEq, with the id passed as a string argument. Each row is mapped
 * by fromCursor into a ConversationMemberView holding the member's contact, user, role, state and
 * login details.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.ConversationMemberView;

import java.util.List;

public abstract class ConversationMemberViewAccess extends BaseViewModelAccess<ConversationMemberView> {

	public ConversationMemberViewAccess(Context context) {
		super(context, ConversationMemberView.class, "conversation_members_view");
	}

	/**
	 * Returns every member row of the conversation, including removed ones. The caller closes the
	 * cursor.
	 */
	public Cursor getCursorByConversation(String selfMemberUserOid, long conversationId) {
		return super.getCursor(selfMemberUserOid, null, EldeNorMessengerProvider.columnEq("conversation_id"), new String[]{String.valueOf(conversationId)}, null);
	}

	public CursorLoader getCursorLoaderByConversation(Context context, String selfMemberUserOid, long conversationId) {
		return super.getCursorLoader(context, selfMemberUserOid, null, EldeNorMessengerProvider.columnEq("conversation_id"), new String[]{String.valueOf(conversationId)}, null);
	}

	/**
	 * Passing columns limits what is fetched. fromCursor then has fewer columns available to read,
	 * so the chosen columns must cover what callers use.
	 */
	public List<ConversationMemberView> getAllByConversationId(String selfMemberUserOid, long conversationId, String[] columns) {
		return super.getAll(selfMemberUserOid, columns, EldeNorMessengerProvider.columnEq("conversation_id"), new String[]{String.valueOf(conversationId)}, null, true);
	}

	public List<ConversationMemberView> getAllMembersByConversationIdAndActive(String selfMemberUserOId, long conversationId) {
		String selection = EldeNorMessengerProvider.columnEq("conversation_id");
		// Keeps only members not marked as removed. Flags here are stored as 1 or -1, so -1 means
		// false.
		selection += " AND removed = -1";

		String[] selectionArgs = { String.valueOf(conversationId) };

		return super.getAll(selfMemberUserOId, null, selection, selectionArgs, null, true);
	}

	@Override
	public ConversationMemberView fromCursor(String selfMemberUserOid, ConversationMemberView obj, Cursor cursor, boolean cloneObj) {
		// The base fields come first from super.fromCursor. Ids are read with getPositiveLong, and
		// the removed and moderator flags with getBoolean.
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
		obj.setConversationId(getPositiveLong(cursor, "conversation_id"));
		obj.setContactId(getPositiveLong(cursor, "contact_id"));
		obj.setUserId(getPositiveLong(cursor, "user_id"));
		obj.setRemoved(getBoolean(cursor, "removed"));
		obj.setModerator(getBoolean(cursor, "moderator"));
		obj.setDisplayName(getString(cursor, "display_name"));
		obj.setStatus(getString(cursor, "status"));
		obj.setLogin(getString(cursor, "login"));
		return obj;
	}
}
