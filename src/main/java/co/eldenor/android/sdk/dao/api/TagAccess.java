/*
 * Converts tag rows to and from TagModel and resolves each tag's links to a user, group,
 * conversation, message, attachment and tag group through their local ids. Before a create, any
 * tag that is not a reaction is attached to a tag group: star and pin tags use the first group of
 * their type, and other tags use a group matched by value. A new group is saved when none is
 * found, and its local id goes into the insert values. After a tag is deleted, its tag group is
 * deleted too when no remaining tag points at it, except for reactions and star or pin tags. The
 * remaining methods build selections over the message, conversation, attachment, type and value
 * columns.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.api.TagGroupModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper type safe object class to provide access to database data.
 */
public abstract class TagAccess extends BaseApiEntityAccess<TagModel, ApiTag> {

    private String TAG = TagAccess.class.getSimpleName();

    public TagAccess(Context context) {
        super(context, TagModel.class, "tags");
    }

    @Override
    public TagModel fromCursor(String baseSdkUserId, TagModel model, Cursor cursor, boolean populateRelations) {
        model = super.fromCursor(baseSdkUserId, model, cursor, populateRelations);

        // Each link id is read from its own column and resolved through that entity's access
        // object, with populateRelations passed on.
        model.setOwner(EldeNorOrm.userModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "owner_id"), populateRelations));
        model.setUser(EldeNorOrm.userModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "user_id"), populateRelations));
        model.setGroup(EldeNorOrm.groupModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "group_id"), populateRelations));
        model.setConversation(EldeNorOrm.conversationModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "conversation_id"), populateRelations));
        model.setMessage(EldeNorOrm.messageModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "message_id"), populateRelations));
        model.setAttachment(EldeNorOrm.messageAttachmentModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "attachment_id"), populateRelations));

        model.setType(getString(cursor, "type"));
        model.setValue(getString(cursor, "value"));

        model.setTagGroup(EldeNorOrm.tagGroupModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "tag_group_id"), populateRelations));

        return model;
    }

    @Override
    public ContentValues toContentValues(String baseSdkUserId, TagModel model, ContentValues values) {
        values = super.toContentValues(baseSdkUserId, model, values);

        // A link with no local id is left out of values; during a create, setTagGroup may later
        // put tag_group_id again with the group it resolves.
        Long tagGroupLocalId = EldeNorOrm.tagGroupModelAccess().localId(baseSdkUserId, model.getTagGroup());
        if (tagGroupLocalId != null) {
            values.put("tag_group_id", tagGroupLocalId);
        }

        Long ownerLocalId = EldeNorOrm.userModelAccess().localId(baseSdkUserId, model.getOwner());
        if (ownerLocalId != null) {
            values.put("owner_id", ownerLocalId);
        }

        Long userLocalId = EldeNorOrm.userModelAccess().localId(baseSdkUserId, model.getUser());
        if (userLocalId != null) {
            values.put("user_id", userLocalId);
        }
        Long groupLocalId = EldeNorOrm.groupModelAccess().localId(baseSdkUserId, model.getGroup());
        if (groupLocalId != null) {
            values.put("group_id", groupLocalId);
        }
        Long conversationLocalId = EldeNorOrm.conversationModelAccess().localId(baseSdkUserId, model.getConversation());
        if (conversationLocalId != null) {
            values.put("conversation_id", conversationLocalId);
        }
        Long messageLocalId = EldeNorOrm.messageModelAccess().localId(baseSdkUserId, model.getMessage());
        if (messageLocalId != null) {
            values.put("message_id", messageLocalId);
        }

        Long attachmentLocalId = EldeNorOrm.messageAttachmentModelAccess().localId(baseSdkUserId, model.getAttachment());
        if (attachmentLocalId != null) {
            values.put("attachment_id", attachmentLocalId);
        }

        if (model.getType() != null) {
            values.put("type", model.getType());
        }

        if (model.getValue() != null) {
            values.put("value", model.getValue());
        }

        return values;
    }

    @Override
    public void onPreCreate(String baseSdkUserId, TagModel model, ContentValues values, boolean skipPush) {
        // The tag group must be resolved before the base create, since it puts tag_group_id into
        // values that are then inserted.
        // Star and pin tags carry their type as value.
        if (TagGroupAccess.isTagGroupTypeStarOrPin(model.getType())) {
            // This is set on both the model and values before setTagGroup reads the value into
            // the group.
            model.setValue(model.getType());
            if (values != null) {
                values.put("value", model.getValue());
            }
        }
        // setTagGroup returns without touching values for reactions or when values is null, so in
        // those cases the insert keeps whatever tag_group_id toContentValues put.
        setTagGroup(baseSdkUserId, model, values);
        super.onPreCreate(baseSdkUserId, model, values, skipPush);
    }

    @Override
    public int delete(String baseSdkUserId, TagModel model) {
        Log.d(TAG, "Deleting tag: " + model.getValue() + " type: " + model.getType());
        // The tag row is deleted before the group cleanup, so the usage check below no longer
        // counts this tag.
        int result = super.delete(baseSdkUserId, model);
        deleteTagGroupForTag(baseSdkUserId, model);
        return result;
    }

    @Override
    public int delete(String baseSdkUserId, Long id) {
        // The tag is loaded before the row is deleted because the group cleanup needs its type and
        // tag group; if no tag is found, the cleanup returns at its null check.
        TagModel tag = get(baseSdkUserId, id, false, false);
        if (tag != null) {
            Log.d(TAG, "Deleting tag: " + tag.getValue() + " type: " + tag.getType());
        }
        int result = super.delete(baseSdkUserId, id);

        deleteTagGroupForTag(baseSdkUserId, tag);
        return result;
    }

    private void deleteTagGroupForTag(String baseSdkUserId, TagModel tag) {
        // Any failure while cleaning up the group is logged and swallowed, so the delete count is
        // still returned to the caller.
        try {
            if (isReaction(tag)) {
                return;
            }

            TagGroupAccess tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
            if (tag == null || tag.getTagGroup() == null) {
                return;
            }
            if (TagGroupAccess.isTagGroupTypeStarOrPin(tag.getType())) {
                return;
            }

            // The group's local id is resolved from the link's ref; a group is deleted only when
            // that id resolves and no tag row still has it as tag_group_id.
            Long tagGroupId = tagGroupAccess.localIdFromRef(tag.getTagGroup().getRef());
            if (tagGroupId != null && !areTagsStillUsingGroup(baseSdkUserId, tagGroupId)) {
                deleteTagGroup(baseSdkUserId, tagGroupId);
            }
        } catch (Exception e) {
            Log.e(TAG, "error deleting tag group", e);
        }
    }

    private void deleteTagGroup(String baseSdkUserId, Long tagGroupId) {
        TagGroupAccess tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        // The group model is loaded by local id and handed to TagGroupAccess to delete.
        TagGroupModel tagGroup = tagGroupAccess.getTagGroupById(baseSdkUserId, tagGroupId);
        tagGroupAccess.deleteTagGroup(baseSdkUserId, tagGroup);
    }

    private boolean areTagsStillUsingGroup(String baseSdkUserId, Long groupId) {
        return hasData(baseSdkUserId, null, "tag_group_id = ?", new String[]{String.valueOf(groupId)});
    }

    public boolean doesTagExistForMessage(String baseSdkUserId, Long messageId, String tagValue, String tagType) {
        String whereClause = "message_id = ? AND "
                + "value = ? AND " + "type = ?";
        // All three columns must match exactly for a tag to count as existing.
        String[] whereArgs = new String[]{String.valueOf(messageId), tagValue, tagType};

        return hasData(baseSdkUserId, null, whereClause, whereArgs);
    }

    public CursorLoader getLoaderForAllTagsOnConversationList(Context context, String baseSdkUserId) {
        // Selects every tag with a conversation_id set, of any type.
        String whereClause = EldeNorMessengerProvider.columnNotNull("conversation_id");
        return super.getCursorLoader(context, baseSdkUserId, null, whereClause, null, null);
    }

    public List<TagModel> getByAttachmentIdAndType(String baseSdkUserId, Long attachmentId, String tagType) {
        // A null attachmentId yields null rather than an empty list.
        return getAllByColAndId(baseSdkUserId, "attachment_id", tagType, attachmentId);
    }

    public List<TagModel> getByMessageAndType(String baseSdkUserId, Long messageId, String tagType) {
        List<TagModel> result = null;
        if (messageId != null) {

            // Restricts the result to message-level tags by excluding rows with an attachment; the
            // type is added as an extra bound argument only when given, so a null type returns all
            // types.
            String messageTagSelect = EldeNorMessengerProvider.columnEq("message_id") + " AND " + "attachment_id" + " IS NULL ";
            String[] messageTagArgs = EldeNorMessengerProvider.idAsArgs(messageId);

            if (tagType != null) {
                messageTagSelect += " AND " + EldeNorMessengerProvider.columnEq("type");
                messageTagArgs = DatabaseUtils.appendSelectionArgs(messageTagArgs, new String[]{tagType});
            }

            result = getAll(baseSdkUserId, null, messageTagSelect, messageTagArgs, null, true);
        }
        return result;
    }

    public List<TagModel> getByConversationAndType(String baseSdkUserId, Long conversationId, String tagType) {
        return getAllByColAndId(baseSdkUserId, "conversation_id", tagType, conversationId);
    }

    public List<TagModel> getAllByColAndId(String baseSdkUserId, String col, String tagType, Long id) {
        List<TagModel> result = null;
        if (id != null) {

            // col goes into the selection as a column name, not a bound argument, so callers must
            // pass a real column name; a null id returns null.
            String tagSelect = EldeNorMessengerProvider.columnEq(col);
            String[] tagArgs = EldeNorMessengerProvider.idAsArgs(id);
            if (tagType != null) {
                tagSelect += " AND " + EldeNorMessengerProvider.columnEq("type");
                tagArgs = DatabaseUtils.appendSelectionArgs(tagArgs, new String[]{tagType});
            }
            result = getAll(baseSdkUserId, null, tagSelect, tagArgs, null, true);
        }
        return result;
    }

    public List<TagModel> getAllReactionsForMessage(String baseSdkUserId, Long messageId) {
        List<TagModel> tags = null;
        if (messageId != null) {
            // No attachment filter is applied, so reactions on the message's attachments are
            // included as well.
            String whereClause = EldeNorMessengerProvider.columnEq("message_id")
                    + " AND " + EldeNorMessengerProvider.columnEq("type");

            String[] whereArgs = new String[]{String.valueOf(messageId), "reaction"};

            tags = getAll(baseSdkUserId, null, whereClause, whereArgs, null, true);
        }
        return tags;
    }

    public Long getReactionCountForMessage(String baseSdkUserId, Long messageId, String reactionValue) {
        Long count = null;
        if (messageId != null) {
            String whereClause = EldeNorMessengerProvider.columnEq("message_id")
                    + " AND " + EldeNorMessengerProvider.columnEq("type")
                    + " AND " + EldeNorMessengerProvider.columnEq("value");
            String[] whereArgs = new String[]{String.valueOf(messageId), "reaction", reactionValue};

            // Counts reactions with exactly this value on the message; a null messageId returns
            // null rather than zero.
            count = getCount(baseSdkUserId, whereClause, whereArgs);
        }
        return count;
    }

    public List<TagModel> getByColAndItemIdAndTagGroupId(String baseSdkUserId, String itemCol, Long itemId, Long tagGroupId) {

        // Any null among the user id, item id and group id returns null instead of running a
        // query.
        if (baseSdkUserId == null || itemId == null || tagGroupId == null) {
            return null;
        }

        String whereClause = EldeNorMessengerProvider.columnEq(itemCol)
                + " AND " + EldeNorMessengerProvider.columnEq("tag_group_id");

        String[] whereArgs = new String[]{String.valueOf(itemId), String.valueOf(tagGroupId)};

        return getAll(baseSdkUserId, null, whereClause, whereArgs, null, true);
    }

    public TagModel getFirstByTagGroupId(String baseSdkUserId, Long tagGroupId) {

        // Returns early only when both ids are null.
        if (baseSdkUserId == null && tagGroupId == null) {
            return null;
        }

        String whereClause = EldeNorMessengerProvider.columnEq("tag_group_id");

        String[] whereArgs = new String[]{String.valueOf(tagGroupId)};

        return getFirst(baseSdkUserId, null, whereClause, whereArgs, null);
    }

    public List<TagModel> filterByValue(List<TagModel> models, String filter) {
        // When the filter is blank or the list is null or empty, the same list object is returned
        // unchanged; otherwise a new list is built.
        if (StringUtils.isBlank(filter) || (models == null || models.isEmpty())) {
            return models;
        }

        List<TagModel> matches = new ArrayList<>();
        for (TagModel model : models) {
            String value = model.getValue();
            if (!StringUtils.isBlank(value)) {
                // The match is whole-value and case-insensitive: filter "Work" keeps "work" but
                // not "workshop".
                if (value.equalsIgnoreCase(filter)) {
                    matches.add(model);
                }

            }
        }
        return matches;
    }

    private boolean isReaction(TagModel tag) {
        return tag != null && "reaction".equals(tag.getType());
    }

    public List<TagModel> getAllTagsForMessageByUser(SdkContext sdkContext, Long messageId) {
        String whereClause = "type = ? AND "
                + "message_id = ? AND "
                + "owner_id = ?";

        // The owner is the context's self user id, while getAll is scoped by the context's user
        // id.
        String[] whereArgs = new String[]{
                "reaction",
                String.valueOf(messageId),
                String.valueOf(sdkContext.getSelfUserId())};

        return getAll(sdkContext.getUserId(), null, whereClause, whereArgs, null, false);
    }


    /**
     * For a tag that is neither star nor pin, two lookups by value run with opposite flags: for
     * type "shared_label" the first passes true and the second false, and other types reverse
     * this. Both found groups get the tag's value and are saved, but only the first becomes the
     * tag's link. A newly created group takes the tag's type.
     */
    private void setTagGroup(String userId, TagModel tag, ContentValues values) {
        if (isReaction(tag)) {
            return;
        }

        if (values == null || tag == null) {
            return;
        }

        TagGroupModel$$OrmAccessor tags = EldeNorOrm.tagGroupModelAccess();
        TagGroupModel starTagGroup = null;
        TagGroupModel tagLabelGroup = null;

        if (TagGroupAccess.isTagGroupTypeStarOrPin(tag.getType())) {
            starTagGroup = tags.getFirstByType(userId, tag.getType());
        } else {
            starTagGroup = tags.getFirstLabelByValue(userId, tag.getValue(), "shared_label".equalsIgnoreCase(tag.getType()));
            tagLabelGroup = tags.getFirstLabelByValue(userId, tag.getValue(), !"shared_label".equalsIgnoreCase(tag.getType()));
        }

        if (starTagGroup == null) {
            starTagGroup = new TagGroupModel();
            starTagGroup.setType(tag.getType());
        }

        starTagGroup.setValue(tag.getValue());
        starTagGroup = tags.save(userId, starTagGroup);

        if (tagLabelGroup != null) {
            tagLabelGroup.setValue(tag.getValue());
            tags.save(userId, tagLabelGroup);
        }

        // If saving returns null or a group with no local id, the tag keeps its old link and
        // tag_group_id is not put.
        if (starTagGroup != null && starTagGroup.getLocalId() != null) {
            tag.setTagGroup(EldeNorOrm.tagGroupModelAccess().getLink(userId, starTagGroup.getLocalId()));
            values.put("tag_group_id", starTagGroup.getLocalId());
        }

    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }

}
