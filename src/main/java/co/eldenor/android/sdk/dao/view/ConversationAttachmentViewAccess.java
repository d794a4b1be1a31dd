/*
 * Reads the conversation attachments view. It sums star or pin counts for a conversation, loads
 * attachments by a list of message ids, and maps rows into ConversationAttachmentView objects. The
 * list query uses a fixed column list, so the mapping methods can only read columns named in it.
 * The map-based fromCursor overload looks some columns up through a column-to-index map and the
 * rest by name.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;

import java.util.List;
import java.util.Map;

public abstract class ConversationAttachmentViewAccess extends BaseViewModelAccess<ConversationAttachmentView> {
  /**
   * These are the columns fetched by the message-id query. Every column that fromCursor reads must
   * be listed here, or it will be missing from the cursor.
   */
  private static String[] PROJECTION = { BaseColumns._ID, "created_at",
                                         "message_id",
                                         "conversation_id",
                                         "content_available",
                                         "content_type",
                                         "file_name",
                                         "file_name_plain",
                                         "file_size",
                                         "local_file_name",
                                         "encrypted",
                                         "decrypt_failed",
                                         "uploaded",
                                         "uploading",
                                         "downloaded",
                                         "downloading",
                                         "label_count",
                                         "star_count",
                                         "pin_count"
  };

	public ConversationAttachmentViewAccess(Context context) {
		super(context, ConversationAttachmentView.class, "conversation_attachments_view");
	}

	/**
	 * Sums star_count across the conversation's attachments. A null conversation id gives 0.
	 */
	public int getStarCountForConversationAttachments(String selfMemberUserOId, Long conversationLocalId) {
		return getTypeCountForConversationMessages(selfMemberUserOId, conversationLocalId, "star");
	}

	/**
	 * Sums pin_count across the conversation's attachments. A null conversation id gives 0.
	 */
	public int getPinCountForConversationAttachments(String selfMemberUserOId, Long conversationLocalId) {
		return getTypeCountForConversationMessages(selfMemberUserOId, conversationLocalId, "pin");
	}

	/**
	 * Picks the count column from the label, case-insensitively, and sums it over rows where it is
	 * above zero. For example, star counts 2, 0 and 1 give 3. The sum is cast to int.
	 */
	private int getTypeCountForConversationMessages(String selfMemberUserOId, Long conversationLocalId, String label) {
		if (conversationLocalId != null) {
			String selection = EldeNorMessengerProvider.columnEq("conversation_id");

			String column = "";
			if (label.equalsIgnoreCase("star")) {
				column = "star_count";
			} else if (label.equalsIgnoreCase( "pin")) {
				column = "pin_count";
			}

			selection += " AND " + column + " > 0";

			return (int)getSum(selfMemberUserOId, column, selection, new String[]{ String.valueOf(conversationLocalId) });
		}
		return 0;
	}

	/**
	 * Loads the attachments whose message_id is in the list, ordered by local id. It returns null,
	 * not an empty list, when the list is null or empty.
	 */
	public List<ConversationAttachmentView> getAllAttachmentsWithMessageIdsMatching(String selfMemberUserOid, List<Long> messageIds) {
		if (messageIds != null && !messageIds.isEmpty()) {
			return getAll(selfMemberUserOid, "message_id", messageIds, PROJECTION, null, null, BaseColumns._ID, false);
		}
		return null;
	}

	@Override
	public ConversationAttachmentView fromCursor(String selfMemberUserOid, ConversationAttachmentView view, Cursor cursor, boolean cloneObj) {
    // Unlike the other view mappings, this method doesn't call super.fromCursor. It sets the local
    // id and creation time itself.
    view.setLocalId(getPositiveLong(cursor, BaseColumns._ID));
    view.setCreatedAt(getTimestamp(cursor, "created_at"));
    view.setConversationId(getPositiveLong(cursor, "conversation_id"));
    view.setMessageId(getPositiveLong(cursor, "message_id"));
    view.setContentType(getString(cursor, "content_type"));
    view.setEncrypted(getBoolean(cursor, "encrypted"));
    view.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));
    view.setUploaded(getBoolean(cursor, "uploaded"));
    view.setUploading(getBoolean(cursor, "uploading"));
    view.setDownloaded(getBoolean(cursor, "downloaded"));
    view.setDownloading(getBoolean(cursor, "downloading"));
    view.setContentAvailable(getBoolean(cursor, "content_available"));
    view.setFileName(getString(cursor, "file_name"));
    view.setFileNamePlain(getString(cursor, "file_name_plain"));
    view.setFileSize(getLong(cursor, "file_size"));
    view.setLocalFileName(getString(cursor, "local_file_name"));
    view.setStarCount(getInt(cursor, "star_count"));
    view.setPinCount(getInt(cursor, "pin_count"));
    view.setLabelCount(getInt(cursor, "label_count"));
		return view;
	}

  @Override
  public ConversationAttachmentView fromCursor(String selfMemberUserOid, ConversationAttachmentView view, Cursor cursor, Map<String, Integer> columnToIndexMap) {
    // The id, creation time, conversation id and content type are read by index from the map. The
    // map must hold all four keys, or unboxing a missing entry throws. The other columns are
    // looked up by name.
    view.setLocalId(cursor.getLong(columnToIndexMap.get(BaseColumns._ID)));
    view.setCreatedAt(asTimestamp(cursor.getString(columnToIndexMap.get("created_at"))));
    view.setConversationId(cursor.getLong(columnToIndexMap.get("conversation_id")));
    view.setMessageId(getPositiveLong(cursor, "message_id"));
    view.setContentType(cursor.getString(columnToIndexMap.get("content_type")));
    view.setEncrypted(getBoolean(cursor, "encrypted"));
    view.setContentAvailable(getBoolean(cursor, "content_available"));
    view.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));
    view.setUploaded(getBoolean(cursor, "uploaded"));
    view.setDownloaded(getBoolean(cursor, "downloaded"));
    view.setDownloading(getBoolean(cursor, "downloading"));
    view.setUploading(getBoolean(cursor, "uploading"));
    view.setFileName(getString(cursor, "file_name"));
    view.setFileNamePlain(getString(cursor, "file_name_plain"));
    view.setFileSize(getLong(cursor, "file_size"));
    view.setLocalFileName(getString(cursor, "local_file_name"));
    view.setStarCount(getInt(cursor, "star_count"));
    view.setPinCount(getInt(cursor, "pin_count"));
    view.setLabelCount(getInt(cursor, "label_count"));
    return view;
  }
}
