/*
 * Creates and removes reaction tags on messages. create builds a tag of type "reaction" owned by
 * the current user, linked to a message by its local id and holding the label as its value. It
 * stores the tag locally and then syncs a change set containing that one tag. Deletion is
 * delegated to TagOperations.delete, and bulk deletion adds up the counts over every tag returned
 * for the message and user.
 */
package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiTag;

import java.util.Collections;
import java.util.List;

public class ReactionOperations extends BaseOperations {

    //========================================================
    // Static Functions
    //========================================================

    public static TagModel create(SdkContext sdkContext,
                                  String label,
                                  Long messageLocalId) {

        final String userId = sdkContext.getUserId();

        // Generate and create tag and add to repository
        ApiTag apiTag = new TagModel();
        apiTag.setOwner(getUserAccess().getUserLink(sdkContext));
        apiTag.setType("reaction");
        apiTag.setMessage(EldeNorOrm.messageModelAccess().getLink(userId, messageLocalId));
        apiTag.setValue(label);
        // The cast holds because apiTag was constructed as a TagModel; the model returned by
        // create, not the one built above, is what gets synced and returned.
        TagModel tagModel = EldeNorOrm.tagModelAccess().create(sdkContext.getUserId(), (TagModel) apiTag, false, true);

        ApiSyncChangeSet apiSyncChangeSet = new ApiSyncChangeSet();
        apiSyncChangeSet.setTags(Collections.singletonList(EldeNorOrm.tagModelAccess().toParent(tagModel)));
        saveAndSync(sdkContext, apiSyncChangeSet);

        return tagModel;
    }

    public static int delete(SdkContext sdkContext,
                             TagModel tagModel) {
        return TagOperations.delete(sdkContext, tagModel);
    }

    /**
     * Deletes the tags one at a time, so each tag known to the server gets its own sync. The
     * result is the sum of per-tag counts: two tags deleting one row each give 2, and an empty
     * list gives 0.
     */
    public static int deleteAllReactionsForMessageForUser(SdkContext sdkContext, Long messageLocalId) {
        int deletedTags = 0;

        List<TagModel> tagModels =
                EldeNorOrm.tagModelAccess().getAllTagsForMessageByUser(sdkContext, messageLocalId);

        for (TagModel tag : tagModels) {
            deletedTags += delete(sdkContext, tag);
        }

        return deletedTags;
    }
}
