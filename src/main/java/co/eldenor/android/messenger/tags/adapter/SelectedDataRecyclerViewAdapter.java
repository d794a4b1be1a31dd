/*
 * Builds a sectioned list adapter for the results that match a set of selected tag ids. The
 * constructor stores those ids on the base adapter and then registers four sections: related tag
 * groups, conversations, messages and attachments. Each section gets its own view access object
 * from the ORM.
 */
package co.eldenor.android.messenger.tags.adapter;

import android.content.Context;

import co.eldenor.android.messenger.common.adapter.MultiCursorRecyclerViewAdapter;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.messenger.tags.sections.RelatedTagsViewSection;
import co.eldenor.android.messenger.tags.sections.SelectedAttachmentViewSection;
import co.eldenor.android.messenger.tags.sections.SelectedConversationViewSection;
import co.eldenor.android.messenger.tags.sections.SelectedMessageViewSection;
import co.eldenor.android.sdk.dao.EldeNorOrm;

public class SelectedDataRecyclerViewAdapter extends MultiCursorRecyclerViewAdapter {


    /**
     * The same selectedTagIds array is both stored on the base adapter and handed to the
     * related-tags section. resultFragment goes only to the message section.
     */
    public SelectedDataRecyclerViewAdapter(Context context, TagsFilteredResultFragment resultFragment, long[] selectedTagIds) {
        super(context);
        setSelectedTagIds(selectedTagIds);
        // Sections are registered in this fixed order: related tags, conversations, messages,
        // attachments.
        addSection(new RelatedTagsViewSection(EldeNorOrm.relatedTagGroupViewAccess(), context, selectedTagIds));
        addSection(new SelectedConversationViewSection(EldeNorOrm.selectedConversationViewAccess(), context));
        addSection(new SelectedMessageViewSection(EldeNorOrm.selectedMessageViewAccess(), resultFragment, context));
        addSection(new SelectedAttachmentViewSection(EldeNorOrm.selectedAttachmentViewAccess(), context));
    }

}
