/*
 * Maps rows of selected_conversations_view into SelectedConversationView objects and builds a
 * loader restricted to one user's rows. After the base mapping, fromCursor copies the subject and
 * owner, the member and unread counts, a summary of the last message, the user's own membership
 * flags, avatar details, and the starred and label values.
 * getCursorLoaderForAllSelectedConversations passes the same userOid to the base loader and uses
 * it as the value matched against self_member_user_oid.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.SelectedConversationView;

public abstract class SelectedConversationViewAccess extends BaseViewModelAccess<SelectedConversationView> {
    public SelectedConversationViewAccess(Context context) {
        super(context, SelectedConversationView.class, "selected_conversations_view");
    }

    @Override
    public SelectedConversationView fromCursor(String userOid, SelectedConversationView model, Cursor cursor, boolean fromJson) {
        // Base fields are filled first. The returned object, not the argument, is what the setters
        // below modify.
        model = super.fromCursor(userOid, model, cursor, fromJson);
        model.setSubject(getString(cursor, "subject"));
        model.setOwnerUserId(getPositiveLong(cursor, "owner_user_id"));
        model.setOwnerContactId(getPositiveLong(cursor, "owner_contact_id"));
        model.setMemberNames(getString(cursor, "member_names"));
        // Member and unread counts are read as longs, while starred and label_count at the end use
        // getInt.
        model.setMemberCount(getLong(cursor, "member_count"));
        model.setUnreadCount(getLong(cursor, "unread_count"));
        model.setLatestValidUntil(getTimestamp(cursor, "latest_valid_until"));
        model.setLastMessageId(getPositiveLong(cursor, "last_message_id"));
        model.setLastMessageAt(getTimestamp(cursor, "last_message_at"));
        // The last-message columns are a summary carried on the conversation row, so the preview
        // fields come from this row alone.
        model.setLastMessageValidUntil(getTimestamp(cursor, "last_message_valid_until"));
        model.setLastMessageExpired(getBoolean(cursor, "last_message_expired"));
        model.setLastMessageFrom(getString(cursor, "last_message_from"));
        model.setLastMessageEncrypted(getBoolean(cursor, "last_message_encrypted"));
        model.setLastMessageDecrypting(getBoolean(cursor, "last_message_decrypting"));
        model.setLastMessagePlainContent(getString(cursor, "last_message_plain_content"));
        model.setLastMessageAttachmentCount(getLong(cursor, "last_message_attachment_count"));
        model.setSelfMemberId(getPositiveLong(cursor, "self_member_id"));
        model.setMuted(getBoolean(cursor, "muted"));
        model.setHidden(getBoolean(cursor, "hidden"));
        model.setRemoved(getBoolean(cursor, "removed"));
        model.setModerator(getBoolean(cursor, "moderator"));
        // self_member_user_oid is the same column the loader below filters on.
        model.setSelfMemberUserOid(getString(cursor, "self_member_user_oid"));
        model.setAvatarUserId(getPositiveLong(cursor, "avatar_user_id"));
        model.setAvatarStatus(getString(cursor, "avatar_status"));
        model.setAvatarDisplayName(getString(cursor, "avatar_display_name"));
        model.setStarred(getInt(cursor, "starred"));
        model.setLabelCount(getInt(cursor, "label_count"));
        return model;
    }

    public CursorLoader getCursorLoaderForAllSelectedConversations(Context context, String userOid) {
        // userOid is the only selection argument, bound to the clause that columnEq builds for
        // self_member_user_oid. No projection or sort order is given.
        return super.getCursorLoader(context, userOid, null, EldeNorMessengerProvider.columnEq("self_member_user_oid"), new String[] { userOid }, null);
    }
}
