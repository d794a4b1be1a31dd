/*
 * Lists the tag groups that can be added to or removed from one tagged item, with three title rows
 * splitting the groups into star and pin, shared and private. swapTagGroupsList loads all groups
 * and forgets the selection, so it has to come before swapSelectedTags. swapSelectedTags records
 * the item's current tags and reorders the list so those tags come first, followed by each
 * section, while sortList works out where the title rows go. Binding maps each row position back
 * to a list index by skipping the title rows before it, and the Add or Delete button runs a create
 * or delete operation while the progress bar display shows a spinner.
 */
package co.eldenor.android.messenger.tags.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.CreateTagOperation;
import co.eldenor.android.messenger.operation.DeleteTagOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.view.TagView;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemTagsRecyclerViewAdapter extends RecyclerView.Adapter<ItemTagsRecyclerViewAdapter.TagsViewHolder> {

    public static final String TAG = ItemTagsRecyclerViewAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_ORIGINAL = 0;
    private static final int VIEW_TYPE_SEPARATOR = 1;

    private Context mContext;
    /**
     * The item's current tags as TagGroupModels built in swapSelectedTags; they head the sorted
     * list.
     */
    private List<TagGroupModel> mSelectedTagGroupsList;
    /**
     * Groups to show; after swapSelectedTags it holds the sorted order of selected, star and pin,
     * shared, then private, without the three title rows.
     */
    private List<TagGroupModel> mAvailableTags;
    /**
     * Keys are the models built in swapSelectedTags; the selected rows hold these same objects,
     * while other groups only match through TagGroupModel's equals and hashCode.
     */
    private Map<TagGroupModel, TagView> mSelectedTagToModelMap;
    private String mTaggedItemType;
    private Long mTaggedItemId;
    /**
     * Adapter positions of the three title rows, set by sortList; all three are 0 until it first
     * runs.
     */
    private int mStarAndPinPos;
    private int mSharedTagLabelPos;
    private int mPrivateTagLabelPos;
    /**
     * Chooses the dialog layouts for both row kinds.
     */
    private boolean mForDialog;

    private ProgressBarDisplay mProgressBarDisplay;

    public ItemTagsRecyclerViewAdapter(Context context, String taggedItemType, Long taggedItemId,
                                       boolean forDialog, ProgressBarDisplay progressBarDisplay) {
        mSelectedTagGroupsList = new ArrayList<>();
        mAvailableTags = new ArrayList<>();
        mContext = context;
        mTaggedItemType = taggedItemType;
        mTaggedItemId = taggedItemId;
        mForDialog = forDialog;
        mSelectedTagToModelMap = new HashMap<>();
        mProgressBarDisplay = progressBarDisplay;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // Adds three rows for the titles; an empty list shows nothing, not even titles.
        if (!mAvailableTags.isEmpty()) {
            size = mAvailableTags.size() + 3;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows are found by comparing with the stored positions; e.g. with 2 selected, 1
        // star or pin and 3 shared groups, the titles sit at 2, 4 and 8.
        if (mStarAndPinPos == position || mSharedTagLabelPos == position
                || mPrivateTagLabelPos == position) {
            return VIEW_TYPE_SEPARATOR;
        }
        return VIEW_TYPE_ORIGINAL;
    }

    @Override
    public TagsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return null;
        }
        if (viewType == VIEW_TYPE_ORIGINAL) {
            // The layout depends on mForDialog; separator rows use the title layout, whose only
            // view read here is tv_title.
            View view = mForDialog ? layoutInflater.inflate(R.layout.list_item_add_remove_tags_dialog,
                    parent, false) : layoutInflater.inflate(R.layout.list_item_add_remove_tags,
                    parent, false);
            return new TagsViewHolder(view, viewType);
        } else {
            View view = mForDialog ? layoutInflater.inflate(R.layout.list_item_separator_title_dialog,
                    parent, false) : layoutInflater.inflate(R.layout.list_item_separator_title,
                    parent, false);
            return new TagsViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final TagsViewHolder tagsViewHolder, int position) {

        if (tagsViewHolder.getItemViewType() == VIEW_TYPE_ORIGINAL) {
            // Skip the separator rows placed before this position
            if (position > mStarAndPinPos && position < mSharedTagLabelPos) {
                // With titles at 2, 4 and 8, position 3 maps to index 2, position 6 to index 4 and
                // position 9 to index 6; positions before the first title are used as they are.
                position -= 1;
            } else if (position > mSharedTagLabelPos && position < mPrivateTagLabelPos) {
                position -= 2;
            } else if (position > mPrivateTagLabelPos) {
                position -= 3;
            }
            final TagGroupModel currentTagGroup = mAvailableTags.get(position);
            setTextAndIcon(currentTagGroup, tagsViewHolder);

            // A group with no entry in the selected map gets Add; one the item already has gets
            // Delete.
            tagsViewHolder.mAddItem = !mSelectedTagToModelMap.containsKey(currentTagGroup);
            setProperDeleteOrAddTextView(tagsViewHolder);
            tagsViewHolder.mAddDeleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time from the holder, so it follows the latest bind of this
                    // row.
                    if (tagsViewHolder.mAddItem) {
                        createTagOperation(currentTagGroup);
                    } else {
                        TagView selectedTagView = mSelectedTagToModelMap.get(currentTagGroup);
                        if (TagGroupAccess.isTagGroupTypeStarOrPin(currentTagGroup.getType())) {
                            selectedTagView = mSelectedTagToModelMap.get(currentTagGroup);
                        }
                        // Nothing is sent if the selected map has no tag for this group.
                        if (selectedTagView != null) {
                            final String selectedTagOid = selectedTagView.getOid();
                            deleteTagOperation(selectedTagOid);
                        }
                    }
                }
            });
            updateSharedView(tagsViewHolder, currentTagGroup);
        } else {
            TextView labelView = (TextView) tagsViewHolder.itemView.findViewById(R.id.tv_title);
            // Titles are chosen by position; any separator not at the first two stored positions
            // gets Private Tags.
            if (position == mStarAndPinPos) {
                labelView.setText("Star and Pin");
            } else if (position == mSharedTagLabelPos) {
                labelView.setText("Shared Tags");
            } else {
                labelView.setText("Private Tags");
            }
        }
    }

    /**
     * Creates the tag for this group on the tagged item; the callback shows the spinner before and
     * hides it after, whether or not an exception came back, and the list is not changed here.
     */
    private void createTagOperation(TagGroupModel currentTagGroup) {
        CreateTagOperation createTagOperation = new CreateTagOperation(MainApplication.getAppContext(),
                currentTagGroup, mTaggedItemType, mTaggedItemId, new OperationCallback<Void>() {
            @Override
            public void onPreExecute() {
                mProgressBarDisplay.showProgressBar();
            }
            @Override
            public void onPostExecute(Void ignored, Exception exception) {
                mProgressBarDisplay.hideProgressBar();
            }
        });
        createTagOperation.registerFor(mContext);
        createTagOperation.execute();
    }

    /**
     * Deletes by the tag's oid, taken from the selected TagView, with the same spinner handling as
     * createTagOperation.
     */
    private void deleteTagOperation(final String selectedTagOid) {
        DeleteTagOperation deleteTagOperation = new DeleteTagOperation(MainApplication.getAppContext(),
                selectedTagOid, new OperationCallback() {
            @Override
            public void onPreExecute() {
                mProgressBarDisplay.showProgressBar();
            }

            @Override
            public void onPostExecute(Object result, Exception exception) {
                mProgressBarDisplay.hideProgressBar();
            }
        });
        deleteTagOperation.registerFor(mContext);
        deleteTagOperation.execute();
    }

    /**
     * Replaces the groups and clears the selection but neither sorts nor notifies, so the list
     * only refreshes once swapSelectedTags runs.
     */
    public void swapTagGroupsList(List<TagGroupModel> tagGroupsList) {
        mAvailableTags.clear();
        mAvailableTags.addAll(tagGroupsList);
        mSelectedTagToModelMap.clear();
        mSelectedTagGroupsList.clear();
    }

    /**
     * Each tag becomes a TagGroupModel keyed by its type for star or pin and by its value
     * otherwise, and that model is mapped to its TagView; the list is then resorted and redrawn.
     */
    public void swapSelectedTags(List<TagView> tagViews) {
        mSelectedTagToModelMap.clear();
        mSelectedTagGroupsList.clear();
        List<TagGroupModel> tagGroupModels = new ArrayList<>();
        for (final TagView tagView : tagViews) {
            TagGroupModel tagGroup = new TagGroupModel();
            if (TagGroupAccess.isTagGroupTypeStarOrPin(tagView.getType())) {
                tagGroup.setKey(tagView.getType());
            } else {
                tagGroup.setKey(tagView.getValue());
            }
            tagGroup.setType(tagView.getType());
            tagGroup.setValue(tagView.getValue());
            tagGroupModels.add(tagGroup);
            mSelectedTagToModelMap.put(tagGroup, tagView);
        }
        mSelectedTagGroupsList = tagGroupModels;
        // sortList reads mSelectedTagGroupsList, so that list has to be assigned first.
        mAvailableTags = sortList();
        notifyDataSetChanged();
    }

    /**
     * The share control is hidden for rows with no selected tag, with no owner, of type star or
     * pin, or when the item type is conversation_id; it is shown but disabled when another user
     * owns the tag, and enabled otherwise.
     */
    private void updateSharedView(final TagsViewHolder tagsViewHolder, final TagGroupModel currentTagGroup) {
        SdkContext userContext = MainApplication.getActiveUserContext();
        TagView currentTagView = mSelectedTagToModelMap.get(currentTagGroup);
        if (currentTagView == null || currentTagView.getOwnerId() == null ||
                "pin".equalsIgnoreCase(currentTagView.getType()) ||
                "star".equalsIgnoreCase(currentTagView.getType())) {
            tagsViewHolder.mSharedTextView.setVisibility(View.GONE);
            return;
        }
        Long ownerId = currentTagView.getOwnerId();
        if ("conversation_id".equals(mTaggedItemType)) {
            tagsViewHolder.mSharedTextView.setVisibility(View.GONE);
            tagsViewHolder.mSharedTextView.setEnabled(true);
            return;
        } else if (ownerId != userContext.getSelfUserId()) {
            tagsViewHolder.mSharedTextView.setVisibility(View.VISIBLE);
            tagsViewHolder.mSharedTextView.setEnabled(false);
        } else {
            tagsViewHolder.mSharedTextView.setVisibility(View.VISIBLE);
            tagsViewHolder.mSharedTextView.setEnabled(true);
        }
        final TagView tagView = currentTagView;
        if (!tagsViewHolder.mAddItem) {
            // A tag that is already shared shows Unshare in green; any other tag shows Share in
            // blue.
            if ("shared_label".equals(tagView.getType())) {
                tagsViewHolder.mSharedTextView.setText("Unshare");
                tagsViewHolder.mSharedTextView.setTextColor(mContext.getResources().getColor(R.color.bg_color_green_eldenor));
            } else {
                tagsViewHolder.mSharedTextView.setText("Share");
                tagsViewHolder.mSharedTextView.setTextColor(mContext.getResources().getColor(R.color.boomps_blue));
            }
            // Tags owned by another user get a grey colour and no new click listener.
            if (ownerId != userContext.getSelfUserId()) {
                tagsViewHolder.mSharedTextView.setTextColor(mContext.getResources().getColor(R.color.at_status_invisible));
            } else {
                tagsViewHolder.mSharedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the shared state by local id: a shared_label tag is updated to
                        // unshared and any other tag to shared.
                        final boolean toUpdateToShare = !"shared_label".equals(tagView.getType());
                        TagHelper.UpdateTagTask updateTagTask = new TagHelper.UpdateTagTask(tagView.getLocalId(),
                                toUpdateToShare);
                        updateTagTask.execute();
                    }
                });
            }
        }
    }

    /**
     * The label text comes from getTagGroupAsLabel, and the icon from the type compared without
     * case: pin, star, shared_label, or the plain tag icon for anything else.
     */
    private void setTextAndIcon(TagGroupModel tagGroup, TagsViewHolder tagsViewHolder) {
        String value = TagGroupAccess.getTagGroupAsLabel(tagGroup);
        int resId;
        if ("pin".equalsIgnoreCase(tagGroup.getType())) {
            resId= R.drawable.icon_pin_list;
        } else if ("star".equalsIgnoreCase(tagGroup.getType())) {
            resId= R.drawable.icon_star_list;
        } else if ("shared_label".equalsIgnoreCase(tagGroup.getType())) {
            resId= R.drawable.ic_group_grey_400_24dp;
        } else {
            resId = R.drawable.icon_tag_list;
        }
        tagsViewHolder.mIconImageView.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
        tagsViewHolder.mLabelTextView.setText(value);
    }

    private void setProperDeleteOrAddTextView(TagsViewHolder tagsViewHolder) {
        if (tagsViewHolder.mAddItem) {
            tagsViewHolder.mAddDeleteTextView.setText(R.string.add);
            tagsViewHolder.mAddDeleteTextView.setTextColor(ContextCompat.getColor(mContext, R.color.main_color_bg_blue));
        } else {
            tagsViewHolder.mAddDeleteTextView.setText(R.string.delete);
            tagsViewHolder.mAddDeleteTextView.setTextColor(ContextCompat.getColor(mContext, R.color.bg_color_red_eldenor));
        }
    }

    /**
     * Builds the display order of selected groups, then unselected star and pin, shared and
     * private groups. An available group is left out when a selected one has the same label and
     * type, both compared ignoring case, so an item's own tags appear only once, at the top. It
     * also stores the three title positions used by getItemViewType and onBindViewHolder.
     */
    private List<TagGroupModel> sortList() {
        List<TagGroupModel> result = new ArrayList<>();
        List<TagGroupModel> starAndPinList = new ArrayList<>();
        List<TagGroupModel> sharedTagList = new ArrayList<>();
        List<TagGroupModel> privateTagList = new ArrayList<>();

        // With no groups it returns early, and the title positions keep their earlier values.
        if (mAvailableTags.isEmpty()) {
            return result;
        }

        for (TagGroupModel availableTagGroup : mAvailableTags) {
            boolean displayTag = true;
            final String displayName = TagGroupAccess.getTagGroupAsLabel(availableTagGroup);
            for (TagGroupModel tagGroupModel : mSelectedTagGroupsList) {
                String currentTagGroupName = TagGroupAccess.getTagGroupAsLabel(tagGroupModel);
                // A null label never matches, so such a group is always kept.
                if (displayName != null && displayName.equalsIgnoreCase(currentTagGroupName) &&
                        availableTagGroup.getType().equalsIgnoreCase(tagGroupModel.getType())) {
                    displayTag = false;
                    break;
                }
            }
            if (displayTag) {
                if ("shared_label".equalsIgnoreCase(availableTagGroup.getType())) {
                    sharedTagList.add(availableTagGroup);
                }  else if (TagGroupAccess.isTagGroupTypeStarOrPin(availableTagGroup.getType())) {
                    starAndPinList.add(availableTagGroup);
                } else {
                    privateTagList.add(availableTagGroup);
                }
            }
        }
        // Each call moves only the first match to index 0, so star goes first and pin second to
        // leave pin ahead of star; e.g. [label, star, pin] becomes [star, label, pin], then [pin,
        // star, label].
        moveItemToTop(mSelectedTagGroupsList, "star");
        moveItemToTop(mSelectedTagGroupsList, "pin");
        moveItemToTop(sharedTagList, "star");
        moveItemToTop(sharedTagList, "pin");
        moveItemToTop(privateTagList, "star");
        moveItemToTop(privateTagList, "pin");

        // Only pin is lifted here, so star groups keep their incoming order behind it.
        moveItemToTop(starAndPinList, "pin");

        result.addAll(mSelectedTagGroupsList);
        result.addAll(starAndPinList);
        result.addAll(sharedTagList);
        result.addAll(privateTagList);

        // Each title comes after the previous title plus its section's size; e.g. 2 selected, 1
        // star or pin and 3 shared give 2, 4 and 8.
        mStarAndPinPos = mSelectedTagGroupsList.size();
        mSharedTagLabelPos = mSelectedTagGroupsList.size() + 1 + starAndPinList.size();
        mPrivateTagLabelPos = mSharedTagLabelPos + 1 + sharedTagList.size();
        return result;
    }

    /**
     * Moves the first element whose type contains tagName, as a case-sensitive substring match, to
     * the front and reports whether anything moved; later matches stay where they are.
     */
    public static boolean moveItemToTop(final List<TagGroupModel> list, final String tagName) {
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            TagGroupModel tagGroupModel = list.get(i);
            String type = tagGroupModel.getType();
            if (type.contains(tagName)) {
                TagGroupModel itemToBeMoved = list.get(i);
                list.remove(i);
                list.add(0, itemToBeMoved);
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Separator holders leave all four views null; only original rows look them up.
     */
    public class TagsViewHolder extends RecyclerView.ViewHolder {
        ImageView mIconImageView;
        TextView mLabelTextView;
        TextView mSharedTextView;
        TextView mAddDeleteTextView;
        /**
         * True when the row's group is not on the item, so the button adds rather than deletes; it
         * is set on every bind.
         */
        private boolean mAddItem;

        public TagsViewHolder(View view, int viewType) {
            super(view);
            if (viewType == VIEW_TYPE_ORIGINAL) {
                mIconImageView = view.findViewById(R.id.tag_icon);
                mLabelTextView = view.findViewById(R.id.label);
                mSharedTextView = view.findViewById(R.id.shared);
                mAddDeleteTextView = view.findViewById(R.id.add_delete);
            }
        }
    }

    /**
     * Lets the host show and hide a spinner around each create or delete operation.
     */
    public interface ProgressBarDisplay {

        void showProgressBar();

        void hideProgressBar();
    }
}
