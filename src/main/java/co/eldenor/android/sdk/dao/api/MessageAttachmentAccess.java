/*
 * Maps rows of the "message_attachments" table to MessageAttachmentModel objects and back, linking
 * each attachment to its message by the message's local row id. Attachments are looked up by
 * message link or by message local id. On insert, the encrypted flag follows from whether the row
 * carries an oid. On insert and update, a blank content type is turned into null.
 * updateForRedownload resets the download columns of one row so the file can be fetched again.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.util.ContentValuesUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageAttachment;

import java.util.List;

public abstract class MessageAttachmentAccess extends BaseApiEntityAccess<MessageAttachmentModel, ApiMessageAttachment> {
	
	/**
	 * Log tag for the warning in updateForRedownload.
	 */
	private static final String TAG = MessageAttachmentAccess.class.getName();

	public MessageAttachmentAccess(Context context) {
		super(context, MessageAttachmentModel.class, "message_attachments");
	}
	
	public List<MessageAttachmentModel> getByMessage(String baseSdkUserId, ApiEntityLink<ApiMessage> message, boolean fetchLinks) {
		// A message with no local row makes this return null, not an empty list.
		Long messageId = EldeNorOrm.messageModelAccess().localId(baseSdkUserId, message);
		if (messageId != null) {
			return getByMessageId(baseSdkUserId, messageId, fetchLinks);
		} else {
			return null;
		}			
	}
	
	/**
	 * Takes a primitive local id; the id is bound through idAsArgs rather than written into the
	 * SQL text.
	 */
	public List<MessageAttachmentModel> getByMessageId(String baseSdkUserId, long messageId, boolean fetchLinks) {
		String selection = EldeNorMessengerProvider.columnEq("message_id");
		String[] selectionArgs = EldeNorMessengerProvider.idAsArgs(messageId);
		return getAll(baseSdkUserId, null, selection, selectionArgs, null, fetchLinks);
	}
	
	@Override
	public MessageAttachmentModel fromCursor(String baseSdkUserId, MessageAttachmentModel entity, Cursor cursor, boolean fetchLinks) {
		entity = super.fromCursor(baseSdkUserId, entity, cursor, fetchLinks);
		//populate link fields
		entity.setMessage(
				EldeNorOrm.messageModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "message_id"), fetchLinks));
		//populate normal columns
		entity.setContentAvailable(getBoolean(cursor, "content_available"));
		entity.setContentType(getString(cursor, "content_type"));
		entity.setIv(getString(cursor, "iv"));
		entity.setFileName(getString(cursor, "file_name"));
		entity.setFileNamePlain(getString(cursor, "file_name_plain"));
		entity.setFileNameContent(getString(cursor, "file_name_content"));
		entity.setFileNameIv(getString(cursor, "file_name_iv"));
		// file_size, upload_failed and download_failed are read with getLong, not getBoolean, and
		// are written back without asInteger.
		entity.setFileSize(getLong(cursor, "file_size"));
		entity.setEncrypted(getBoolean(cursor, "encrypted"));
		entity.setDecrypting(getBoolean(cursor, "decrypting"));
		entity.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));
		entity.setUploaded(getBoolean(cursor, "uploaded"));
		entity.setUploading(getBoolean(cursor, "uploading"));
		entity.setUploadFailed(getLong(cursor, "upload_failed"));
		entity.setDownloaded(getBoolean(cursor, "downloaded"));
		entity.setDownloading(getBoolean(cursor, "downloading"));
		entity.setDownloadFailed(getLong(cursor, "download_failed"));
		entity.setLocalFileName(getString(cursor, "local_file_name"));
		// The thumbnail column is read as raw bytes.
		entity.setThumbnailBytes(getBytes(cursor, "thumbnail"));
		entity.setStarCount(getInt(cursor, "star_count"));
		entity.setPinCount(getInt(cursor, "pin_count"));
		return entity;
	}

	@Override
	public ContentValues toContentValues(String baseSdkUserId, MessageAttachmentModel entity, ContentValues cv) {
		// Columns are put only for non-null fields, so updates from a partial model keep the
		// stored values.
		cv = super.toContentValues(baseSdkUserId, entity, cv);
		//put link id columns
        Long messageId = EldeNorOrm.messageModelAccess().localId(baseSdkUserId, entity.getMessage());
        if (messageId != null) cv.put("message_id", messageId);
        //put normal columns
        if (entity.getContentAvailable() != null) cv.put("content_available", asInteger(entity.getContentAvailable()));
        if (entity.getContentType() != null) cv.put("content_type", entity.getContentType());
        if (entity.getIv() != null) cv.put("iv", entity.getIv());
        if (entity.getFileName() != null) cv.put("file_name", entity.getFileName());
        if (entity.getFileNamePlain() != null) cv.put("file_name_plain", entity.getFileNamePlain());
        if (entity.getFileNameContent() != null) cv.put("file_name_content", entity.getFileNameContent());
        if (entity.getFileNameIv() != null) cv.put("file_name_iv", entity.getFileNameIv());
        if (entity.getFileSize() != null) cv.put("file_size", entity.getFileSize());
        if (entity.getEncrypted() != null) cv.put("encrypted", asInteger(entity.getEncrypted()));
        if (entity.getDecrypting() != null) cv.put("decrypting", asInteger(entity.getDecrypting()));
        if (entity.getDecryptFailed() != null) cv.put("decrypt_failed", asInteger(entity.getDecryptFailed()));
        if (entity.getUploaded() != null) cv.put("uploaded", asInteger(entity.getUploaded()));
        if (entity.getUploading() != null) cv.put("uploading", asInteger(entity.getUploading()));
        // upload_failed and download_failed are stored as plain longs, as read in fromCursor.
        if (entity.getUploadFailed() != null) cv.put("upload_failed", entity.getUploadFailed());
        if (entity.getDownloaded() != null) cv.put("downloaded", asInteger(entity.getDownloaded()));
        if (entity.getDownloading() != null) cv.put("downloading", asInteger(entity.getDownloading()));
        if (entity.getDownloadFailed() != null) cv.put("download_failed", entity.getDownloadFailed());
        if (entity.getLocalFileName() != null) cv.put("local_file_name", entity.getLocalFileName());
        // Thumbnail bytes are stored as a blob value.
        if (entity.getThumbnailBytes() != null) cv.put("thumbnail", entity.getThumbnailBytes());
        if (entity.getStarCount() != null) cv.put("star_count", entity.getStarCount());
        if (entity.getPinCount() != null) cv.put("pin_count", entity.getPinCount());
        return cv;
	}
	
	@Override
	public void onPreCreate(String baseSdkUserId, MessageAttachmentModel attachment, ContentValues cv, boolean fromRealtime) {
		// Overrides any encrypted value from the model. An insert carrying an oid gets "1", and
		// one without gets "-1".
		cv.put("encrypted", cv.containsKey("oid") ? "1" : "-1");
		
		//blank content type is stored as null
		ContentValuesUtils.nullIfBlankString(cv, "content_type");
	}

	/**
	 * Updates only normalize content_type; the encrypted flag is not recomputed here.
	 */
	@Override
	public void onPreUpdate(String baseSdkUserId, ContentValues cv, Uri attachmentUri) {
		//blank content type is stored as null
		ContentValuesUtils.nullIfBlankString(cv, "content_type");
	}

	/**
	 * update an attachment so that it can be redownloaded
	 * 
	 * @param attachment entity to update in db
	 * @return true if database was updated successfully, false otherwise
	 */
	public boolean updateForRedownload(String baseSdkUserId, MessageAttachmentModel attachment) {
		// The row is addressed by its local id through the entity URI, so the update needs no
		// selection.
		Uri attachmentUri = getEntityUri(baseSdkUserId, attachment.getLocalId());
		ContentValues cv = new ContentValues();
		// downloaded is set to -1 and download_failed to 0, and local_file_name is nulled so the
		// old local path is dropped.
		cv.put("downloaded", Long.valueOf(-1));
		cv.put("download_failed", Long.valueOf(0));
		cv.putNull("local_file_name");
		int rowsUpdated = getContentResolver().update(attachmentUri, cv, null, null);
		// No updated row, for example when the local id matches no record, logs a warning and
		// returns false.
		if (rowsUpdated < 1) {
			Log.w(TAG, "Failed to update attachment record for redownload");
			return false;
		}
		return true;
	}
}
