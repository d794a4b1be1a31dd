/*
 * Creates, replaces and deletes tags such as labels, stars and pins on messages, attachments and
 * conversations. Each change is applied to the local store and then pushed to the server as a
 * change set through saveAndSync. create first removes any tag the user already has for the same
 * item and tag group, then builds, stores and syncs a new one. update replaces a tag by deleting
 * it and creating a field-by-field copy. delete removes the local row and, for tags that have a
 * server id, syncs a destroy marker. updateTagForItem switches a tag the user owns between the
 * shared and private label types and then goes through update.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.model.api.TagModel$$OrmAccessor;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Collections;

/**
 * Provide operations on tags.
 */
public class TagOperations extends BaseOperations {

    private static final String TAG = TagOperations.class.getName();

    //========================================================
    // Static Functions
    //========================================================

    public static TagModel create(SdkContext sdkContext,
                             TagGroupModel tagGroup,
                             String itemKeyName,
                             Long localId) {

        // This only checks that the context is non-null and the group type is non-blank; tagGroup
        // itself must be non-null, since getType is called on it first.
        validate(sdkContext, tagGroup.getType());

        // Delete existing tag for item (if present) before replacing it
        deleteTagForItem(sdkContext, tagGroup, itemKeyName, localId);

        // Generate and create tag and add to repository
        final TagModel tag = generateTag(sdkContext, tagGroup, itemKeyName, localId);
        // The model returned by the local create is what goes into the change set and back to the
        // caller.
        final TagModel localCreateResult = EldeNorOrm.tagModelAccess().create(sdkContext.getUserId(), tag, false, true);

        ApiSyncChangeSet apiSyncChangeSet = new ApiSyncChangeSet();
        apiSyncChangeSet.setTags(Collections.singletonList(EldeNorOrm.tagModelAccess().toParent(localCreateResult)));

        saveAndSync(sdkContext, apiSyncChangeSet);

        return localCreateResult;
    }

    /**
     * Looks up the stored tag group with the same value and type, then the first tag in that group
     * owned by the self user whose itemKeyName column equals the item id. It deletes that tag and
     * returns it. Returns null when an input is null or when no group or tag is found. itemKeyName
     * is inserted into the SQL as a column name, so it must name a column of the tag table.
     */
    private static TagModel deleteTagForItem(SdkContext sdkContext,
                                       TagGroupModel tagGroup,
                                       String itemKeyName,
                                       Long itemId) {

        if (tagGroup == null
                || tagGroup.getType() == null
                || tagGroup.getValue() == null) {
            Log.e(TAG, "failed to delete tag because of null value");
            return null;
        }

        TagGroupModel tagGroupFound =
                EldeNorOrm.tagGroupModelAccess()
                        .getFirstByValueAndType(sdkContext.getUserId(),
                                tagGroup.getValue(),
                                tagGroup.getType());

        if (tagGroupFound == null)
            return null;

        // Fetch tag for item for current user by type
        String selectionClause = itemKeyName + " = ? AND tag_group_id = ? AND owner_id = ?";
        // Parameters follow placeholder order. For example, itemKeyName message_id, item id 42 and
        // group local id 7 give "message_id = ? AND tag_group_id = ? AND owner_id = ?" bound to
        // 42, 7 and the self user id.
        String[] selectionParams = new String[]{String.valueOf(itemId),
                String.valueOf(tagGroupFound.getLocalId()),
                String.valueOf(sdkContext.getSelfUserId())};
        TagModel existingTag = EldeNorOrm.tagModelAccess().getFirst(sdkContext.getUserId(),
                null,
                selectionClause,
                selectionParams,
                null);

        // If existing tag for type, delete to prevent duplicates
        if (existingTag != null) {
            // delete also queues a destroy sync when the tag has a server id, so the old tag is
            // removed remotely before the new one is created.
            delete(sdkContext, existingTag);
        }

        return existingTag;
    }

    /**
     * Replaces a tag instead of editing it in place. A copy is taken, the original is deleted
     * (with a sync if the server knows it), and the copy is created and synced. Returns false if
     * nothing was deleted. It also returns false if, after the deletion, another tag with the same
     * value and type already exists on the message; in that case no copy is created.
     */
    public static boolean update(SdkContext sdkContext, TagModel tag) {

        ArgUtils.notNull(sdkContext, "sdkContext");
        ArgUtils.notNull(tag, "tag");

        final TagModel$$OrmAccessor tagAccess = EldeNorOrm.tagModelAccess();
        final String userId = sdkContext.getUserId();

        // Replace old tag with new tag
        final TagModel newTag = copyOldTag(tag);

        int numDeleted = delete(sdkContext, tag);
        if (numDeleted < 1) {
            Log.e(TAG, "Deleted no tags before recreation");
            return false;
        }

        // Ensure new tag is unique within tag type and value for message
        Long messageLocalId = EldeNorOrm.messageModelAccess().localId(userId, tag.getMessage());
        // The duplicate check only runs when the tag's message link resolves to a local message
        // id; otherwise the copy is created without that check.
        if (messageLocalId != null) {
            if (tagAccess.doesTagExistForMessage(
                    userId, messageLocalId, tag.getValue(), tag.getType())) {
                return false;
            }
        }

        tagAccess.create(userId, newTag, false, true);

        final ApiSyncChangeSet apiSyncChangeSet = new ApiSyncChangeSet();
        apiSyncChangeSet.setTags(
                EldeNorOrm.tagModelAccess().toParent(Collections.singletonList(newTag)));
        saveAndSync(sdkContext, apiSyncChangeSet);

        return true;
    }

    /**
     * Copies owner, type, the three item links, value and tag group, but not the id, so the
     * created copy becomes a new record.
     */
    private static TagModel copyOldTag(TagModel tag) {
        TagModel copy = new TagModel();
        copy.setOwner(tag.getOwner());
        copy.setType(tag.getType());
        copy.setConversation(tag.getConversation());
        copy.setAttachment(tag.getAttachment());
        copy.setMessage(tag.getMessage());
        copy.setValue(tag.getValue());
        copy.setTagGroup(tag.getTagGroup());
        return copy;
    }

    /**
     * The change set holds only a bare tag carrying the server id and the destroy flag. It is
     * synced after the local delete, whatever count that delete returns. A tag without an id is
     * only removed locally.
     */
    public static int delete(SdkContext sdkContext, TagModel tag) {

        // Also sync the deletion to the server if the tag is already known there.
        int numDeleted;

        ArgUtils.notNull(sdkContext, "sdkContext");
        ArgUtils.notNull(tag, "tag");

        if (tag.getId() != null) {
            ApiSyncChangeSet apiSyncChangeSet = new ApiSyncChangeSet();
            TagModel destroyTag = new TagModel();
            destroyTag.setId(tag.getId());
            destroyTag.setDestroy(Boolean.TRUE);
            apiSyncChangeSet.setTags(EldeNorOrm.tagModelAccess().toParent(Collections.singletonList(destroyTag)));
            numDeleted =
                    EldeNorOrm.tagModelAccess().delete(sdkContext.getUserId(), tag);
            saveAndSync(sdkContext, apiSyncChangeSet);
        } else {
            numDeleted =
                    EldeNorOrm.tagModelAccess().delete(sdkContext.getUserId(), tag);
        }

        // A zero count is only logged here; callers such as update decide what to do from the
        // returned value.
        if (numDeleted < 1) {
            Log.e(TAG, "No tag records were deleted");
        }

        Log.d(TAG, "Tag " + numDeleted + " records were deleted");

        return numDeleted;
    }

    //========================================================
    // Private Static Functions
    //========================================================

    private static void validate(SdkContext sdkContext,
                                 String tagGroupType) {

        // These are the only checks create makes before it starts deleting and building tags.
        ArgUtils.notNull(sdkContext, "sdkContext");
        ArgUtils.notBlank(tagGroupType, "type");

    }

    /**
     * Builds an unsaved tag owned by the current user, with type, value and a link to the stored
     * tag group taken from tagGroup. The item link depends on itemKeyName, compared
     * case-insensitively: attachment_id, message_id or conversation_id each set their own link,
     * and any other name leaves all three unset.
     */
    private static TagModel generateTag(SdkContext sdkContext,
                                  TagGroupModel tagGroup,
                                  String itemKeyName,
                                  Long localId) {

        final String userId = sdkContext.getUserId();

        TagModel apiTag = new TagModel();
        apiTag.setOwner(getUserAccess().getUserLink(sdkContext));

        if (tagGroup != null) {
            // Star and pin group types are kept as they are; any other type is given a provisional
            // value that the block further down sets again.
            if (TagGroupAccess.isTagGroupTypeStarOrPin(tagGroup.getType())) {
                apiTag.setType(tagGroup.getType());
            } else {
                apiTag.setType("private_label");
            }
            apiTag.setValue(tagGroup.getValue());
            apiTag.setTagGroup(
                    EldeNorOrm.tagGroupModelAccess().getLink(sdkContext.getUserId(), tagGroup.getLocalId()));
        }

        // if itemKeyName is a message attachment id,
        // then set attachment link on tag
        if ("attachment_id".equalsIgnoreCase(itemKeyName)) {
            apiTag.setAttachment(EldeNorOrm.messageAttachmentModelAccess().getLink(userId, localId));
        }

        // if itemKeyName is a message id,
        // then set message link on tag
        if ("message_id".equalsIgnoreCase(itemKeyName)) {
            apiTag.setMessage(EldeNorOrm.messageModelAccess().getLink(userId, localId));
        }

        // if itemKeyName is a conversation id,
        // then set conversation link on tag
        if ("conversation_id".equalsIgnoreCase(itemKeyName)) {
            apiTag.setConversation(EldeNorOrm.conversationModelAccess().getLink(userId, localId));
        }

        // For groups that are not star or pin, the type ends up as shared_label only when the
        // group type is shared_label and the owner link id equals the context user id. For
        // example, a shared_label group owned by someone else yields private_label.
        if (!TagGroupAccess.isTagGroupTypeStarOrPin(tagGroup.getType())) {
            // check to see if this is a private or shared label
            if (apiTag.getOwner().getId().equals(sdkContext.getUserId()) &&
                    "shared_label".equalsIgnoreCase(tagGroup.getType())) {
                apiTag.setType("shared_label");
            } else {
                apiTag.setType("private_label");
            }
        }

        return apiTag;
    }


    /**
     * Loads the tag by local id and refuses tags whose owner id differs from the context user. It
     * sets the type to shared_label or private_label and then replaces the tag through update, so
     * it is deleted and recreated as a new record. The boolean from update is ignored.
     */
    public static void updateTagForItem(SdkContext sdkContext, Long tagLocalId, boolean shared) {

        TagModel toUpdate = EldeNorOrm.tagModelAccess().get(sdkContext.getUserId(), tagLocalId);
        if (toUpdate == null) {
            Log.e(TAG, "Cannot find tag to update");
            return;
        }
        if (!toUpdate.getOwner().getId().equals(sdkContext.getUserId())) {
            Log.e(TAG, "Cannot update tag that does not belong to user");
            return;
        }
        if (shared) {
            toUpdate.setType("shared_label");
        } else {
            toUpdate.setType("private_label");
        }
        update(sdkContext, toUpdate);
    }
}
