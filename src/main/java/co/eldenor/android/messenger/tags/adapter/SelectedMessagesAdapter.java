/*
 * Builds a two-section adapter for one conversation, filtered by a single tag. The constructor
 * looks up that tag group for the current user and reads its type. For a "star" or "pin" type it
 * adds a message section and an attachment section, each scoped to conversationId and given
 * matching column names. Any other type adds no sections, so the adapter stays empty.
 */
package co.eldenor.android.messenger.tags.adapter;

import android.content.Context;

import co.eldenor.android.messenger.common.adapter.MultiCursorRecyclerViewAdapter;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.messenger.tags.sections.SelectedConversationAttachmentViewSection;
import co.eldenor.android.messenger.tags.sections.SelectedConversationMessagesViewSection;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagGroupModel;

public class SelectedMessagesAdapter extends MultiCursorRecyclerViewAdapter {

    public SelectedMessagesAdapter(Context context, TagsFilteredResultFragment resultFragment, Long conversationId, SdkContext sdkContext, Long selectedTagId) {
        super(context);
        // The single id is wrapped in a one-element array because the base adapter takes tag ids
        // as an array.
        setSelectedTagIds(new long []{selectedTagId});
        // The lookup is scoped to the user id from sdkContext, so the same tag id is read from
        // that user's tag groups.
        TagGroupModel tagGroupModel = EldeNorOrm.tagGroupModelAccess().getTagGroupById(sdkContext.getUserId(), selectedTagId);
        // The comparison ignores case, so "Star" and "STAR" both take the starred branch.
        if (tagGroupModel.getType().equalsIgnoreCase("star")) {
            // A star tag passes "starred" to the message section and "star_count" to the
            // attachment section. A pin tag passes "pinned" and "pin_count" instead.
            addSection(new SelectedConversationMessagesViewSection(EldeNorOrm.selectedMessageViewAccess(), context,
                conversationId, "starred", resultFragment));
            addSection(new SelectedConversationAttachmentViewSection(EldeNorOrm.selectedAttachmentViewAccess(), context, conversationId, "star_count"));
        } else if (tagGroupModel.getType().equalsIgnoreCase("pin")) {
            addSection(new SelectedConversationMessagesViewSection(EldeNorOrm.selectedMessageViewAccess(), context,
                conversationId, "pinned", resultFragment));
            addSection(new SelectedConversationAttachmentViewSection(EldeNorOrm.selectedAttachmentViewAccess(), context, conversationId, "pin_count"));
        }
    }

}
