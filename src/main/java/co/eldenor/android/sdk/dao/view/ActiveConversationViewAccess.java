/*
 * Maps the local active-conversation view to ActiveConversationView objects and builds the queries
 * a user's conversation list needs. getConversationsWithContacts finds conversations with an exact
 * set of contacts. getCursorLoaderBySelfMemberUserOid joins the selection text from
 * buildSelfMemberUserOidSelection with an argument array from buildSelfMemberUserOidSelectionArgs.
 * The two builders must add placeholders and arguments in the same order, because they are matched
 * by position. Every query is scoped to the owning user's oid, and each result row is turned into
 * an object by fromCursor.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.loaders.ConversationLoader;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.List;
import java.util.Set;

public abstract class ActiveConversationViewAccess extends BaseViewModelAccess<ActiveConversationView> {

	public ActiveConversationViewAccess(Context context) {
		super(context, ActiveConversationView.class, "active_conversations_view");
	}

	/**
	 * Returns the user's conversations whose active members include every given contact and whose
	 * member_count equals memberCount.
	 */
	public List<ActiveConversationView> getConversationsWithContacts(String selfMemberUserOid, Set<Long> contactIds, int memberCount) {
		String selection = EldeNorMessengerProvider.columnEq("self_member_user_oid");

		// find conversations that have all the given contacts as members
		selection += " AND "+BaseColumns._ID+" IN ( SELECT conversation_id FROM conversation_members "
				+"WHERE "+inIdsSelection("contact_id", contactIds)+" AND removed = -1 "
				+"GROUP BY conversation_id "
		        +"HAVING COUNT(*) = "+contactIds.size()
		+ ") ";

		// ensure conversation member count matches the requested count
		selection += "AND member_count = ? ";

		// Because GROUP BY is placed inside the selection text, it lands after the WHERE
		// conditions, and rows that share a conversation id collapse into one.
		selection += "GROUP BY " + BaseColumns._ID;
		// The order is fixed: the owner oid fills the placeholder from columnEq, then the count
		// fills member_count = ?.
		String[] selectionArgs = { selfMemberUserOid, String.valueOf(memberCount) };
		return getAll(selfMemberUserOid, null, selection, selectionArgs, null, false);
	}

	/**
	 * Fetches one conversation by local id, and only if it belongs to the given user. The argument
	 * order (id, then oid) follows the order of the two conditions.
	 */
	public ActiveConversationView getBySelfMemberUserOid(String selfMemberUserOid, Long conversationId) {
		String selection = EldeNorMessengerProvider.columnEq(BaseColumns._ID);
		selection += " AND " + EldeNorMessengerProvider.columnEq("self_member_user_oid");
		String[] selectionArgs = { String.valueOf(conversationId), selfMemberUserOid };
		return super.getFirst(selfMemberUserOid, null, selection, selectionArgs, null);
	}

	/**
	 * Builds a loader for the conversation list. No sort order is set here; search and sortById go
	 * to ConversationLoader alongside the selection.
	 */
	public ConversationLoader getCursorLoaderBySelfMemberUserOid(Context context, String selfMemberUserOid, boolean showActive, boolean showHidden, String search, int memberCountFilter, boolean sortById) {
		String selection = buildSelfMemberUserOidSelection(showActive, showHidden, search, memberCountFilter);
		String[] selectionArgs = buildSelfMemberUserOidSelectionArgs(selfMemberUserOid, search, memberCountFilter);
		String sortOrder = null;

		return new ConversationLoader(
				context,
				getContentUri(selfMemberUserOid),
				null,
				selection,
				selectionArgs,
				sortOrder,
				selfMemberUserOid,
				search,
				sortById);
	}

	/**
	 * Builds the WHERE text for the conversation list: the owner, an optional hidden filter, a
	 * member-count condition and an optional search over subject and member names.
	 */
	private String buildSelfMemberUserOidSelection(boolean showActive, boolean showHidden, String search, int memberCountFilter) {

		// Rejects the case where both flags are false, since no rows could match.
		ArgUtils.check(showActive || showHidden, "One or both of showActive and showHidden args must be set to true");

		String selection = getSelfMemberUserOidSelection(showActive, showHidden);

		// filter 0: all, 1: one-to-one, 2: group
		if (memberCountFilter == 0) {
			selection += " AND member_count > ?";
		} else if (memberCountFilter == 1) {
			selection += " AND member_count = ?";
		} else if (memberCountFilter == 2) {
			selection += " AND member_count > ?";
		}

		// Two LIKE placeholders are added here. They only line up if the args builder checks the
		// same blank test on search.
		if (!StringUtils.isBlank(search)) {
			selection += " AND (subject LIKE ?";
			selection += " OR member_names LIKE ?)";
		}

		return selection;
	}

	/**
	 * Adds a hidden condition only when exactly one flag is true. For example, showActive true and
	 * showHidden false gives hidden = -1. When both are true, hidden and visible rows are all
	 * returned.
	 */
	private String getSelfMemberUserOidSelection(boolean showActive, boolean showHidden) {
		String selection = EldeNorMessengerProvider.columnEq("self_member_user_oid");
		if (showActive != showHidden) {
			selection += " AND hidden = " + (showHidden ? "1" : "-1");
		}
		return selection;
	}

	/**
	 * Returns arguments in placeholder order: the owner oid, the member-count bound, then two
	 * copies of the search term if one is given.
	 */
	private String[] buildSelfMemberUserOidSelectionArgs(String selfMemberUserOid, String search, int memberCountFilter) {
		String[] selectionArgs = {
				selfMemberUserOid,
				String.valueOf((memberCountFilter == 1 || memberCountFilter == 2) ? 2 : 0),
		};

		if (!StringUtils.isBlank(search)) {
			// Wraps the term in % on both sides so it matches anywhere in the text. For example,
			// "ann" becomes "%ann%" for both subject and member_names.
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{ "%" + search + "%", "%" + search + "%"});
		}

		return selectionArgs;
	}

	@Override
	public ActiveConversationView fromCursor(String selfMemberUserOid, ActiveConversationView obj, Cursor cursor, boolean cloneObj) {
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);

		obj.setSubject(getString(cursor, "subject"));
		obj.setOwnerUserId(getPositiveLong(cursor, "owner_user_id"));
		obj.setOwnerContactId(getPositiveLong(cursor, "owner_contact_id"));
		obj.setMemberNames(getString(cursor, "member_names"));
		obj.setMemberCount(getLong(cursor, "member_count"));
		obj.setUnreadCount(getLong(cursor, "unread_count"));
		obj.setLatestValidUntil(getTimestamp(cursor, "latest_valid_until"));
		obj.setLastMessageId(getPositiveLong(cursor, "last_message_id"));
		obj.setLastMessageAt(getTimestamp(cursor, "last_message_at"));
		obj.setLastMessageValidUntil(getTimestamp(cursor, "last_message_valid_until"));
		obj.setLastMessageExpired(getBoolean(cursor, "last_message_expired"));
		obj.setLastMessageFrom(getString(cursor, "last_message_from"));
		obj.setLastMessageEncrypted(getBoolean(cursor, "last_message_encrypted"));
		obj.setLastMessageDecrypting(getBoolean(cursor, "last_message_decrypting"));
		obj.setLastMessagePlainContent(getString(cursor, "last_message_plain_content"));
		obj.setLastMessageAttachmentCount(getLong(cursor, "last_message_attachment_count"));
		obj.setSelfMemberId(getPositiveLong(cursor, "self_member_id"));
		obj.setMuted(getBoolean(cursor, "muted"));
		obj.setHidden(getBoolean(cursor, "hidden"));
		obj.setRemoved(getBoolean(cursor, "removed"));
		obj.setModerator(getBoolean(cursor, "moderator"));
		obj.setSelfMemberUserOid(getString(cursor, "self_member_user_oid"));
		obj.setAvatarUserId(getPositiveLong(cursor, "avatar_user_id"));
		obj.setAvatarStatus(getString(cursor, "avatar_status"));
		obj.setAvatarDisplayName(getString(cursor, "avatar_display_name"));
		obj.setStarred(getInt(cursor, "starred"));
		obj.setLabelCount(getInt(cursor, "label_count"));
		obj.setDraftMessageId(getLong(cursor, "draft_message_id"));
		obj.setCalloutCount(getInt(cursor, "callout_count"));
		obj.setCalloutCount(getInt(cursor, "callout_count"));
		obj.setCallStatus(getInt(cursor, "call_status"));
		obj.setLastCallId(getPositiveLong(cursor, "last_call_id"));
		obj.setLastCallAt(getTimestamp(cursor, "last_call_at"));
		obj.setLastContentAt(getTimestamp(cursor, "last_content_at"));
		return obj;
	}
}
