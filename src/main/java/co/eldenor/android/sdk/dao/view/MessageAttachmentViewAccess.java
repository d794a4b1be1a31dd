/*
 * Defines the data access for the message_attachments_view view. It offers one loader that filters
 * a conversation's attachments on a caller-chosen numeric column, and a fromCursor that maps a
 * wide row of file, encryption, transfer, sender and conversation columns into a
 * MessageAttachmentView. Each transfer and decryption state is read as its own column, so one row
 * carries the whole status of an attachment.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.MessageAttachmentView;

public abstract class MessageAttachmentViewAccess extends BaseViewModelAccess<MessageAttachmentView> {

    public MessageAttachmentViewAccess(Context context) {
        super(context, MessageAttachmentView.class, "message_attachments_view");
    }

    /**
     * col is concatenated into both the WHERE and the ORDER BY clauses, so it must be a column
     * name of the view; only conversationId is a bind value. For example, col "star_count" keeps
     * rows whose star_count is above zero, sorted by conversation_id, then star_count ascending,
     * then newest created_at and sent_at. The trailing null selects a six-argument overload of
     * getCursorLoader.
     */
    public CursorLoader getLoaderForConversationAttachmentsByColValue(Context context, String owner_oid, String col, Long conversationId) {
        return super.getCursorLoader(context, owner_oid, null,
                EldeNorMessengerProvider.columnEq("conversation_id")
                        + " AND " + col + " > 0",
                new String[]{String.valueOf(conversationId)},
                "conversation_id, " + col + ", created_at DESC,sent_at DESC", null);
    }

    @Override
    public MessageAttachmentView fromCursor(String user_oid, MessageAttachmentView entity,
                                            Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first; each line below reads one view column by its exact
        // name.
        MessageAttachmentView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setMessageId(this.getPositiveLong(cursor, "message_id"));
        model.setConversationId(this.getPositiveLong(cursor, "conversation_id"));
        model.setFromUserId(this.getPositiveLong(cursor, "from_user_id"));
        model.setFromContactId(this.getPositiveLong(cursor, "from_contact_id"));
        model.setFromDisplayName(this.getString(cursor, "from_display_name"));
        model.setValidUntil(this.getTimestamp(cursor, "valid_until"));
        model.setExpired(this.getBoolean(cursor, "expired"));
        model.setSentAt(this.getTimestamp(cursor, "sent_at"));
        model.setContentAvailable(this.getBoolean(cursor, "content_available"));
        model.setContentType(this.getString(cursor, "content_type"));
        model.setFileName(this.getString(cursor, "file_name"));
        model.setFileNamePlain(this.getString(cursor, "file_name_plain"));
        model.setFileNameContent(this.getString(cursor, "file_name_content"));
        model.setFileNameIv(this.getString(cursor, "file_name_iv"));
        model.setFileSize(this.getLong(cursor, "file_size"));
        model.setEncrypted(this.getBoolean(cursor, "encrypted"));
        model.setDecrypting(this.getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(this.getBoolean(cursor, "decrypt_failed"));
        model.setUploaded(this.getBoolean(cursor, "uploaded"));
        model.setUploading(this.getBoolean(cursor, "uploading"));
        // upload_failed and download_failed are read as longs rather than booleans, unlike the
        // uploading and downloading flags around them.
        model.setUploadFailed(this.getLong(cursor, "upload_failed"));
        model.setDownloaded(this.getBoolean(cursor, "downloaded"));
        model.setDownloading(this.getBoolean(cursor, "downloading"));
        model.setDownloadFailed(this.getLong(cursor, "download_failed"));
        model.setLocalFileName(this.getString(cursor, "local_file_name"));
        // The thumbnail column is decoded through getBitmap, so this row read does more work than
        // a plain column copy.
        model.setThumbnail(this.getBitmap(cursor, "thumbnail"));
        model.setConversationSubject(this.getString(cursor, "conversation_subject"));
        model.setConversationMemberNames(this.getString(cursor, "conversation_member_names"));
        model.setConversationCreatedAt(this.getTimestamp(cursor, "conversation_created_at"));
        model.setConversationLastMessageAt(this.getTimestamp(cursor, "conversation_last_message_at"));
        model.setStarCount(this.getInt(cursor, "star_count"));
        model.setPinCount(this.getInt(cursor, "pin_count"));
        model.setLabelCount(this.getInt(cursor, "label_count"));
        return model;
    }

}
