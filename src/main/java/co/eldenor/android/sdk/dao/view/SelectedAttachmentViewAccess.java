/*
 * Turns a row of selected_attachments_view into a SelectedAttachmentView. The base class fills its
 * shared fields first. The override then copies, in groups, the parent message and sender, the
 * validity and sent times, file metadata, encryption state, upload and download state, the
 * thumbnail, a summary of the owning conversation, and star, pin and label counts. The class is
 * abstract, so it is used through a concrete subclass.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.SelectedAttachmentView;

public abstract class SelectedAttachmentViewAccess extends BaseViewModelAccess<SelectedAttachmentView> {
    public SelectedAttachmentViewAccess(Context context) {
        super(context, SelectedAttachmentView.class, "selected_attachments_view");
    }

    @Override
    public SelectedAttachmentView fromCursor(String userOid, SelectedAttachmentView model, Cursor cursor, boolean fromJson) {
        // super.fromCursor runs first and its result replaces model, so every setter below
        // modifies the object the base mapping returned.
        model = super.fromCursor(userOid, model, cursor, fromJson);

        model.setMessageId(getPositiveLong(cursor, "message_id"));
        model.setConversationId(getPositiveLong(cursor, "conversation_id"));
        model.setFromUserId(getPositiveLong(cursor, "from_user_id"));
        model.setFromContactId(getPositiveLong(cursor, "from_contact_id"));
        model.setFromDisplayName(getString(cursor, "from_display_name"));
        model.setValidUntil(getTimestamp(cursor, "valid_until"));
        model.setExpired(getBoolean(cursor, "expired"));
        model.setSentAt(getTimestamp(cursor, "sent_at"));

        model.setContentAvailable(getBoolean(cursor, "content_available"));
        model.setContentType(getString(cursor, "content_type"));
        model.setFileName(getString(cursor, "file_name"));
        model.setFileNamePlain(getString(cursor, "file_name_plain"));
        model.setFileNameContent(getString(cursor, "file_name_content"));
        model.setFileNameIv(getString(cursor, "file_name_iv"));
        // file_size is read with getLong, so sizes beyond the int range are kept.
        model.setFileSize(getLong(cursor, "file_size"));

        model.setEncrypted(getBoolean(cursor, "encrypted"));
        model.setDecrypting(getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));

        model.setUploaded(getBoolean(cursor, "uploaded"));
        model.setUploading(getBoolean(cursor, "uploading"));
        // Unlike uploaded and uploading, upload_failed is read as a long rather than a boolean, so
        // the model gets the stored number itself. download_failed below is read the same way.
        model.setUploadFailed(getLong(cursor, "upload_failed"));

        model.setDownloaded(getBoolean(cursor, "downloaded"));
        model.setDownloading(getBoolean(cursor, "downloading"));
        model.setDownloadFailed(getLong(cursor, "download_failed"));
        model.setLocalFileName(getString(cursor, "local_file_name"));

        model.setThumbnail(getBitmap(cursor, "thumbnail"));

        // These conversation columns come from the same view row, so no separate conversation
        // lookup is made here.
        model.setConversationSubject(getString(cursor, "conversation_subject"));
        model.setConversationMemberNames(getString(cursor, "conversation_member_names"));
        model.setConversationCreatedAt(getTimestamp(cursor, "conversation_created_at"));
        model.setConversationLastMessageAt(getTimestamp(cursor, "conversation_last_message_at"));

        model.setStarCount(getInt(cursor, "star_count"));
        model.setPinCount(getInt(cursor, "pin_count"));
        model.setLabelCount(getInt(cursor, "label_count"));
        return model;
    }
}
