/*
 * Defines the data access for the group_conversations_view view, with queries scoped to one group
 * as seen by one member. The Cursor and CursorLoader methods use the same selection, which matches
 * both self_member_user_oid and group_id, so the two stay interchangeable. fromCursor lets the
 * base class fill the shared fields and then copies the group's subject, owner, member,
 * last-message, per-member flag and avatar columns into a GroupConversationView.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.GroupConversationView;

public abstract class GroupConversationViewAccess extends BaseViewModelAccess<GroupConversationView> {

    public GroupConversationViewAccess(Context context) {
        super(context, GroupConversationView.class, "group_conversations_view");
    }

    /**
     * owner_oid plays two roles here: it is passed to the base query, and it is also the first
     * bind value, matched against self_member_user_oid. The group id follows as the second bind
     * value, in the same order as the two columnEq terms.
     */
    public Cursor getCursorBySelfMemberUserOidAndGroup(String owner_oid, long groupId) {
        return super.getCursor(owner_oid, null,
                EldeNorMessengerProvider.columnEq("self_member_user_oid")
                        + " AND " + EldeNorMessengerProvider.columnEq("group_id"),
                new String[]{owner_oid, String.valueOf(groupId)}, null);
    }

    /**
     * This is the loader form of getCursorBySelfMemberUserOidAndGroup, with the same selection and
     * argument order. A change to one of the two methods should be copied to the other.
     */
    public CursorLoader getCursorLoaderBySelfMemberUserOidAndGroup(Context context, String owner_oid, long groupId) {
        return super.getCursorLoader(context, owner_oid, null,
                EldeNorMessengerProvider.columnEq("self_member_user_oid")
                        + " AND " + EldeNorMessengerProvider.columnEq("group_id"),
                new String[]{owner_oid, String.valueOf(groupId)}, null);
    }

    @Override
    public GroupConversationView fromCursor(String user_oid, GroupConversationView entity,
                                            Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first. The self_member_user_oid read back below is the same
        // column that the two queries above filter on.
        GroupConversationView model =  super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setSubject(this.getString(cursor, "subject"));
        model.setOwnerUserId(this.getPositiveLong(cursor, "owner_user_id"));
        model.setOwnerContactId(this.getPositiveLong(cursor, "owner_contact_id"));
        model.setMemberNames(this.getString(cursor, "member_names"));
        model.setMemberCount(this.getLong(cursor, "member_count"));
        model.setUnreadCount(this.getLong(cursor, "unread_count"));
        model.setLatestValidUntil(this.getTimestamp(cursor, "latest_valid_until"));
        model.setLastMessageId(this.getPositiveLong(cursor, "last_message_id"));
        model.setLastMessageAt(this.getTimestamp(cursor, "last_message_at"));
        model.setLastMessageFrom(this.getString(cursor, "last_message_from"));
        model.setLastMessageEncrypted(this.getBoolean(cursor, "last_message_encrypted"));
        model.setLastMessageDecrypting(this.getBoolean(cursor, "last_message_decrypting"));
        model.setLastMessagePlainContent(this.getString(cursor, "last_message_plain_content"));
        model.setLastMessageAttachmentCount(this.getLong(cursor, "last_message_attachment_count"));
        model.setSelfMemberId(this.getPositiveLong(cursor, "self_member_id"));
        model.setMuted(this.getBoolean(cursor, "muted"));
        model.setHidden(this.getBoolean(cursor, "hidden"));
        model.setRemoved(this.getBoolean(cursor, "removed"));
        model.setModerator(this.getBoolean(cursor, "moderator"));
        model.setSelfMemberUserOid(this.getString(cursor, "self_member_user_oid"));
        model.setGroupId(this.getPositiveLong(cursor, "group_id"));
        model.setAvatarUserId(this.getPositiveLong(cursor, "avatar_user_id"));
        model.setAvatarStatus(this.getString(cursor, "avatar_status"));
        model.setAvatarDisplayName(this.getString(cursor, "avatar_display_name"));
        return model;
    }

}
