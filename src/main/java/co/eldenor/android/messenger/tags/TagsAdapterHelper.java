/*
 * Keeps the tag group list and the item's current tags for a tag picker adapter, filling both from
 * cursors. setupAllTagGroups only stores the groups. Nothing reaches the adapter until
 * setupSelectedTags runs and pushes both lists, so groups set up later are not shown, and without
 * that setup the adapter gets the empty starting list.
 */
package co.eldenor.android.messenger.tags;

import android.database.Cursor;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.adapter.ItemTagsRecyclerViewAdapter;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.TagViewAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.view.TagView;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapterHelper {

    private ItemTagsRecyclerViewAdapter mAdapter;
    private List<TagGroupModel> mAllTagGroups;
    private List<TagView> mSelectedTags;
    private String mItemType;

    public TagsAdapterHelper(ItemTagsRecyclerViewAdapter adapter, String itemType) {
        mAllTagGroups = new ArrayList<>();
        mSelectedTags = new ArrayList<>();

        mAdapter = adapter;
        mItemType = itemType;
    }

    public void setupAllTagGroups(Cursor cursor) {
        mAllTagGroups = EldeNorOrm.tagGroupModelAccess().convertCursorToList(MainApplication.getActiveUserContext(), cursor);
        if (mAllTagGroups.isEmpty()) {
            return;
        }

        // Conversations can't be pinned, so drop the pin group
        if (mItemType.equalsIgnoreCase("conversation_id")) {
            for (TagGroupModel tagGroupModel : mAllTagGroups) {
                if (tagGroupModel.getType().equalsIgnoreCase("pin")) {
                    // The break is required: removing from the list inside a for-each loop and
                    // then continuing would throw ConcurrentModificationException. Only the first
                    // pin group is removed.
                    mAllTagGroups.remove(tagGroupModel);
                    break;
                }
            }
        }
    }

    public void setupSelectedTags(Cursor cursor) {
        TagViewAccess tagViewAccess = EldeNorOrm.tagViewAccess();

        mSelectedTags.clear();
        // A null or empty cursor leaves the selected list empty, and that empty list is still
        // pushed to the adapter.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TagView tagView = tagViewAccess.fromCursor(MainApplication.getActiveUserContext().getUserId(), new TagView(), cursor, false);
                mSelectedTags.add(tagView);
                cursor.moveToNext();
            }
        }

        mAdapter.swapTagGroupsList(mAllTagGroups);
        mAdapter.swapSelectedTags(mSelectedTags);
    }

}
