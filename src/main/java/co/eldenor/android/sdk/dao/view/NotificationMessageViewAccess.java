/*
 * Maps rows of the notification_messages_view view to NotificationMessageView objects. The base
 * class fills the shared fields, and this class then adds message state (sent, failed, encrypted,
 * unread), sender details, and conversation data such as the muted flag, callout count and member
 * count.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.NotificationMessageView;

public abstract class NotificationMessageViewAccess extends BaseViewModelAccess<NotificationMessageView> {

    public NotificationMessageViewAccess(Context context) {
        super(context, NotificationMessageView.class, "notification_messages_view");
    }

    @Override
    public NotificationMessageView fromCursor(String user_oid, NotificationMessageView entity,
                                              Cursor cursor, boolean loadExtraData) {

        // The base fields are filled first. conversation_id is read with getLong, while the sender
        // ids below use getPositiveLong.
        NotificationMessageView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setConversationId(this.getLong(cursor, "conversation_id"));
        model.setSent(this.getBoolean(cursor, "sent"));
        model.setSentAt(this.getTimestamp(cursor, "sent_at"));
        model.setSendFailed(this.getBoolean(cursor, "send_failed"));
        model.setValidUntil(this.getTimestamp(cursor, "valid_until"));
        model.setAttachmentCount(this.getLong(cursor, "attachment_count"));
        model.setPlainContent(this.getString(cursor, "plain_content"));
        model.setEncrypted(this.getBoolean(cursor, "encrypted"));
        model.setDecrypting(this.getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(this.getBoolean(cursor, "decrypt_failed"));
        model.setUnread(this.getBoolean(cursor, "unread"));
        model.setFromContactId(this.getPositiveLong(cursor, "from_contact_id"));
        model.setFromUserId(this.getPositiveLong(cursor, "from_user_id"));
        model.setFromDisplayName(this.getString(cursor, "from_display_name"));
        // conversation_muted, callout_count and member_count describe the message's conversation
        // rather than the message itself.
        model.setConversationMuted(this.getBoolean(cursor, "conversation_muted"));
        model.setCalloutCount(this.getInt(cursor, "callout_count"));
        model.setMemberCount(this.getLong(cursor, "member_count"));

        return model;
    }

}
