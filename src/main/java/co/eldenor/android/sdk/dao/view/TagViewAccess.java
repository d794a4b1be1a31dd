/*
 * Maps rows of tags_view into TagView objects and provides queries over tags: a list lookup across
 * several message ids, and cursor loaders for the tags of one conversation, message or attachment.
 * The conversation and attachment loaders both delegate to getLoaderForColAndItemIdTags, passing
 * the id column name and a sort by type and then value. The message loader builds the same kind of
 * selection itself and adds a condition on attachment_id. Each loader limits rows to the pin,
 * star, shared_label, private_label and label types, and can narrow them to values containing a
 * search text.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.TagView;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.List;

public abstract class TagViewAccess extends BaseViewModelAccess<TagView> {
    public TagViewAccess(Context context) {
        super(context, TagView.class, "tags_view");
    }

    @Override
    public TagView fromCursor(String userOid, TagView model, Cursor cursor, boolean fromJson) {
        model = super.fromCursor(userOid, model, cursor, fromJson);

        model.setOwnerId(getPositiveLong(cursor, "owner_oid"));
        model.setConversationId(getPositiveLong(cursor, "conversation_id"));
        model.setMessageId(getPositiveLong(cursor, "message_id"));
        model.setAttachmentId(getPositiveLong(cursor, "attachment_id"));
        model.setType(getString(cursor, "type"));
        model.setValue(getString(cursor, "value"));
        model.setTagGroupId(getPositiveLong(cursor, "tag_group_id"));

        return model;
    }

    /**
     * Get all tags bound to the list of messages passed in.
     * @param messageIds    List of message ids to match tags against
     * @return the matching tags, or null when no message ids are given
     */
    public List<TagView> getAllTagsWithMessageIdsMatching(String userOid, List<Long> messageIds) {
        List<TagView> tagViews = null;

        // An empty list is treated like null, so no query runs with an empty id set.
        if(messageIds != null && !messageIds.isEmpty()) {
            tagViews = getAll(userOid, "message_id", messageIds, null, null, null, BaseColumns._ID, false);
        }

        return tagViews;
    }

    public CursorLoader getLoaderForConversationTags(Context context, String userOid, Long conversationId, String tagsFilterSearchText) {
        return getLoaderForColAndItemIdTags(context, userOid, "conversation_id", conversationId, "type ASC, value ASC", tagsFilterSearchText);
    }

    public CursorLoader getLoaderForMessageTags(Context context, String userOid, Long messageId, String tagsFilterSearchText) {
        // Besides the message_id match, this adds the columnIsNull clause on attachment_id, which
        // is what sets it apart from the shared helper. The type list matches the helper's.
        String selection = EldeNorMessengerProvider.columnEq("message_id") + " AND " + EldeNorMessengerProvider.columnIsNull("attachment_id") + " AND type IN ('pin', 'star', 'shared_label', 'private_label', 'label')";
        String[] selectionArgs = { String.valueOf(messageId) };
        // The search text is wrapped in % on both sides and appended as a second bound argument.
        // For message 42 and text "work" the arguments become {"42", "%work%"}, matching any value
        // that contains work. A % or _ in the text also acts as a LIKE wildcard.
        if(!StringUtils.isBlank(tagsFilterSearchText)) {
            selection += " AND value LIKE ?";
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { '%' + tagsFilterSearchText +'%' });
        }
        return super.getCursorLoader(context, userOid, null, selection, selectionArgs, "type ASC, value ASC");
    }

    public CursorLoader getLoaderForAttachmentTags(Context context, String userOid, Long attachmentId, String tagsFilterSearchText) {
        return getLoaderForColAndItemIdTags(context, userOid, "attachment_id", attachmentId, "type ASC, value ASC", tagsFilterSearchText);
    }

    public CursorLoader getLoaderForColAndItemIdTags(Context context,
                                                     String userOid,
                                                     String itemIdColName,
                                                     Long itemId,
                                                     String sortOrder,
                                                     String tagsFilterSearchText) {
        // The column name is concatenated into the SQL, so itemIdColName must name a column of
        // tags_view. Only the id and the search text are bound as arguments.
        String selection = EldeNorMessengerProvider.columnEq(itemIdColName) + " AND type IN ('pin', 'star', 'shared_label', 'private_label', 'label')";
        String[] selectionArgs = { String.valueOf(itemId) };
        if(!StringUtils.isBlank(tagsFilterSearchText)) {
            selection += " AND value LIKE ?";
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { '%' + tagsFilterSearchText +'%' });
        }
        return super.getCursorLoader(context, userOid, null, selection, selectionArgs, sortOrder);
    }
}
