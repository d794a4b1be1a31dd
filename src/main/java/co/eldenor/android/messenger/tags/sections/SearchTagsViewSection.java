/*
 * Base for tag-group list sections that share one row layout and one tap action. It builds title
 * and item holders and gives each row an icon chosen from the group's type plus a text label. On a
 * tap it asks the owning ResultFragment to show a TagsFilteredResultFragment for that single
 * group. Subclasses supply getTitle and getLoader, reading the text stored by setSearchText, and
 * deletion hands the picked group ids to DeleteSelectedItemsTask.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.common.adapter.SectionModelDataAdapter;
import co.eldenor.android.messenger.common.adapter.TitleViewHolder;
import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.messenger.tasks.DeleteSelectedItemsTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.messenger.R;

public abstract class SearchTagsViewSection extends SectionModelDataAdapter<TagGroupModel, TagGroupAccess, SearchTagsViewSection.SearchTitleVH, SearchTagsViewSection.SearchItemVH> {

    /**
     * Package-visible so subclass loaders can filter by it; it is changed only through
     * setSearchText.
     */
    String mSearchText = "";
    private Context mContext;
    /**
     * Receives the result fragment launched on a tap, so tag-row navigation goes through it rather
     * than through the Context.
     */
    private ResultFragment mResultFragment;

    public SearchTagsViewSection(TagGroupAccess dataAccess, Context context, ResultFragment fragment) {
        super(dataAccess);
        mContext = context;
        mResultFragment = fragment;
    }

    public class SearchTitleVH extends TitleViewHolder {

        TextView mTitleTextView;

        public SearchTitleVH(View v) {
            super(v);
            mTitleTextView = (TextView) v.findViewById(R.id.tag_label_item_title_textview);
        }
    }

    public class SearchItemVH extends ItemViewHolder {

        // Views
        ImageView mIconImageView;
        TextView mLabelTextView;

        public SearchItemVH(View v, Context context) {
            super(v, context);
            mIconImageView = (ImageView) v.findViewById(R.id.tag_icon_imageview);
            mLabelTextView = (TextView) v.findViewById(R.id.tag_label_textview);
        }
    }

    @Override
    public SearchTagsViewSection.SearchItemVH createItemViewHolder(View v, int viewType) {
        return new SearchTagsViewSection.SearchItemVH(v, mContext);
    }

    @Override
    public SearchTagsViewSection.SearchTitleVH createTVH(View v, int viewType) {
        return new SearchTagsViewSection.SearchTitleVH(v);
    }

    @Override
    public int getTitleViewResource() {
        return R.layout.list_item_separator_title;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.list_item_tag_label_item;
    }

    @Override
    public void setupTitleView(SdkContext sdkContext, SearchTagsViewSection.SearchTitleVH holder) {
        // The title text comes from getTitle, so a subclass override changes the header.
        holder.mTitleTextView.setText(getTitle());
    }

    @Override
    public void setupView(SdkContext sdkContext, final SearchTagsViewSection.SearchItemVH holder, TagGroupModel tagGroup) {

        String groupName = TagGroupAccess.getTagGroupAsLabel(tagGroup);

        // Set icon
        int iconResourceId;
        // Comparisons ignore case, so "PIN" and "pin" both get the pin icon; a null or unknown
        // type falls through to the plain tag icon.
        if ("pin".equalsIgnoreCase(tagGroup.getType())) {
            iconResourceId = R.drawable.icon_pin_list;
        }
        else if ("star".equalsIgnoreCase(tagGroup.getType())) {
            iconResourceId = R.drawable.icon_star_list;
        }
        else if ("shared_label".equalsIgnoreCase(tagGroup.getType())) {
            iconResourceId = R.drawable.ic_group_grey_400_24dp;
        }
        else {
            iconResourceId = R.drawable.icon_tag_list;
        }
        holder.mIconImageView.setImageDrawable(ContextCompat.getDrawable(mContext, iconResourceId));

        // Set Label text
        holder.mLabelTextView.setText(groupName);

        setClickListener(new ItemClickListener<TagGroupModel>() {
            @Override
            public void onClick(TagGroupModel tagGroupModel) {
                // A one-element id array, for example [42] for group 42, filters results by that
                // group alone.
                TagsFilteredResultFragment fragment = TagsFilteredResultFragment.newInstance(new long[]{tagGroupModel.getLocalId()});
                mResultFragment.launchResultFragment(fragment, "Tag Search Result");
            }
        });
    }

    @Override
    public CursorLoader getLoader() {
        // Returns null here; sections that show data override it with a query.
        return null;
    }

    /**
     * A picked label is deleted with its tags (on the server too): the tags whose tag group is the
     * label itself.
     */
    @Override
    public void deleteSelectedItems(SdkContext sdkContext, long[] arr) {
        // arr is not read: the ids come from getToBeDeleted, copied in iteration order, so a
        // collection holding 3 and 7 gives [3, 7].
        long[] tagGroupIds = new long[getToBeDeleted().size()];
        int i = 0;
        for (long tagGroupId : getToBeDeleted()) {
            tagGroupIds[i++] = tagGroupId;
        }
        // The same collection and its copied ids go to the task, with "tag_group_id" naming the
        // column the ids refer to.
        new DeleteSelectedItemsTask(getToBeDeleted(), sdkContext, "tag_group_id").execute(tagGroupIds);
    }

    /**
     * Only stored; the new text takes effect the next time a subclass's getLoader runs.
     */
    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    /**
     * Default header text, which PrivateTagSection overrides.
     */
    public String getTitle() {
        return "Tag";
    }
}
