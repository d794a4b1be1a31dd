/*
 * Defines the data access for rows of the conversation_messages_view view, turning cursor rows
 * into ConversationMessageView objects and building loaders over them. fromCursor lets the base
 * class fill the shared fields first and then reads the message columns of this view. The
 * starred-or-pinned loader and the selectionById helper build WHERE clauses that callers hand to
 * the base query methods. convertMessageModelToConversationMessageView builds a partial view
 * object from an API MessageModel without touching the database.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationMessageView;

public abstract class ConversationMessageViewAccess extends BaseViewModelAccess<ConversationMessageView> {

    public ConversationMessageViewAccess(Context context) {
        super(context, ConversationMessageView.class, "conversation_messages_view");
    }

    /**
     * selectedIds is inserted into the clause as given, so it must already be a comma-separated
     * list of ids; for example "3,7" yields "_id IN (3,7)", while an empty string yields "_id IN
     * ()".
     */
    public static String selectionById(String selectedIds) {
        return "_id IN (" + selectedIds + ")";
    }

    /**
     * filter is used both as a column in the WHERE clause and in the ORDER BY, so it must be a
     * column name of the view. The two argument values line up with the two columnEq terms in
     * order: the conversation id, then the literal 1. For example, filter "pinned" and
     * conversationId 42 give args {"42", "1"}, sorted by conversation_id, pinned, sent ascending,
     * then newest created_at and sent_at first.
     */
    public CursorLoader getCursorLoaderByConversationAndStarredOrPinned(Context context, String userOid, long conversationId, String filter) {
        return super.getCursorLoader(context, userOid, null,
                EldeNorMessengerProvider.columnEq("conversation_id")
                        + " AND " + EldeNorMessengerProvider.columnEq(filter),
                new String[]{String.valueOf(conversationId), String.valueOf(1)},
                "conversation_id, " + filter + ", sent ASC, created_at DESC,sent_at DESC");
    }

    /**
     * Only the local id, creation time, sent flag and sent time are copied from the model. The
     * conversation id comes from the argument, not from the model, and every other field keeps the
     * default of a new ConversationMessageView.
     */
    public ConversationMessageView convertMessageModelToConversationMessageView(Long conversationID,
                                                                                MessageModel messageModel) {
        ConversationMessageView conversationMessageView = new ConversationMessageView();
        conversationMessageView.setLocalId(messageModel.getLocalId());
        conversationMessageView.setCreatedAt(messageModel.getCreatedAt());
        conversationMessageView.setSent(messageModel.getSent());
        conversationMessageView.setSentAt(messageModel.getSentAt());
        conversationMessageView.setConversationId(conversationID);
        return conversationMessageView;
    }

    @Override
    public ConversationMessageView fromCursor(String user_oid, ConversationMessageView entity,
                                              Cursor cursor, boolean loadExtraData) {
        // The base class fills its own fields first; each line below then reads one column of this
        // view by name, so renaming a view column means changing the matching string here.
        ConversationMessageView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setConversationId(this.getLong(cursor, "conversation_id"));
        model.setSent(this.getBoolean(cursor, "sent"));
        model.setSentAt(this.getTimestamp(cursor, "sent_at"));
        model.setSendFailed(this.getBoolean(cursor, "send_failed"));
        model.setValidUntil(this.getTimestamp(cursor, "valid_until"));
        model.setExpired(this.getBoolean(cursor, "expired"));
        model.setRecipientsCount(this.getInt(cursor, "recipients_count"));
        model.setDeliveredCount(this.getInt(cursor, "delivered_count"));
        model.setReadCount(this.getInt(cursor, "read_count"));
        model.setAttachmentCount(this.getLong(cursor, "attachment_count"));
        model.setPlainContent(this.getString(cursor, "plain_content"));
        model.setEncrypted(this.getBoolean(cursor, "encrypted"));
        model.setDecrypting(this.getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(this.getBoolean(cursor, "decrypt_failed"));
        model.setUnread(this.getBoolean(cursor, "unread"));
        model.setFromContactId(this.getPositiveLong(cursor, "from_contact_id"));
        model.setFromUserId(this.getPositiveLong(cursor, "from_user_id"));
        model.setFromDisplayName(this.getString(cursor, "from_display_name"));
        model.setStarred(this.getInt(cursor, "starred"));
        model.setPinned(this.getInt(cursor, "pinned"));
        model.setCallout(this.getBoolean(cursor, "callout"));
        return model;
    }

}
