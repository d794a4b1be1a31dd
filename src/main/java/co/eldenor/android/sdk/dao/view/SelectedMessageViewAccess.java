/*
 * Maps rows of selected_messages_view into SelectedMessageView objects and offers a loader over
 * that view. fromCursor runs the base mapping, then copies the conversation id, send and validity
 * state, delivery counters, content and encryption flags, unread state, the sender, and the
 * conversation subject.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.SelectedMessageView;

public abstract class SelectedMessageViewAccess extends BaseViewModelAccess<SelectedMessageView> {

    public SelectedMessageViewAccess(Context context) {
        super(context, SelectedMessageView.class, "selected_messages_view");
    }

    @Override
    public SelectedMessageView fromCursor(String userOid, SelectedMessageView model, Cursor cursor, boolean fromJson) {
        model = super.fromCursor(userOid, model, cursor, fromJson);
        // conversation_id goes through getLong, whereas the from_* ids below go through
        // getPositiveLong.
        model.setConversationId(getLong(cursor, "conversation_id"));
        model.setSent(getBoolean(cursor, "sent"));
        model.setSentAt(getTimestamp(cursor, "sent_at"));
        model.setSendFailed(getBoolean(cursor, "send_failed"));

        model.setValidUntil(getTimestamp(cursor, "valid_until"));
        model.setExpired(getBoolean(cursor, "expired"));

        // The recipient, delivered and read counters are ints, while attachment_count below is a
        // long.
        model.setRecipientsCount(getInt(cursor, "recipients_count"));
        model.setDeliveredCount(getInt(cursor, "delivered_count"));
        model.setReadCount(getInt(cursor, "read_count"));

        model.setAttachmentCount(getLong(cursor, "attachment_count"));
        model.setPlainContent(getString(cursor, "plain_content"));
        model.setEncrypted(getBoolean(cursor, "encrypted"));
        model.setDecrypting(getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));
        model.setUnread(getBoolean(cursor, "unread"));

        model.setFromContactId(getPositiveLong(cursor, "from_contact_id"));
        model.setFromUserId(getPositiveLong(cursor, "from_user_id"));
        model.setFromDisplayName(getString(cursor, "from_display_name"));
        model.setConversationSubject(getString(cursor, "conversation_subject"));

        return model;
    }

    public CursorLoader getCursorLoaderForAllSelectedMessages(Context context, String userOid) {
        // Projection, selection, arguments and sort order are all null, so no filter is added
        // here. userOid is only passed on to the base loader, unlike the conversation loader,
        // which also binds it in its selection.
        return super.getCursorLoader(context, userOid, null, null, null, null);
    }
}
