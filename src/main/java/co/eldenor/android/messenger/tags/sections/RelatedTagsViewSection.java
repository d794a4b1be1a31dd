/*
 * Shows a "Related Tags" section and lets a tap narrow a tag filter. Construction captures the
 * active user context and the tag group ids already selected. getLoader queries all related tags
 * for that user and setupView labels each row. A row's tap handler appends the tapped group to the
 * selected ids and opens a filtered result fragment with the longer list. Delete mode, selection
 * state and deletion do nothing here.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.adapter.SectionDataAdapter;
import co.eldenor.android.messenger.common.adapter.TitleViewHolder;
import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.dao.view.RelatedTagGroupViewAccess;
import co.eldenor.android.sdk.model.view.RelatedTagGroupView;
import co.eldenor.messenger.R;

public class RelatedTagsViewSection
        extends SectionDataAdapter<RelatedTagGroupView, RelatedTagGroupViewAccess, RelatedTagsViewSection.RelatedTagTitleVH, RelatedTagsViewSection.RelatedTagItemVH> {

    private Context mContext;
    private SdkContext mSdkContext;
    /**
     * Queries go through this instance from EldeNorOrm, not through the access object passed to
     * the constructor.
     */
    private RelatedTagGroupViewAccess mRelatedTagGroupViewAccess;
    /**
     * Ids of the tag groups already in the current filter; the array is never changed, and each
     * tap builds a new one from it.
     */
    private long[] mSelectedTagGroupIds;

    public RelatedTagsViewSection(RelatedTagGroupViewAccess dataAccess, Context context,
                                  long[] selectedTagGroupIds) {
        super(dataAccess);
        mContext = context;
        // Read once at construction, so the user id behind getLoader stays fixed for the life of
        // the section.
        mSdkContext = MainApplication.getActiveUserContext();
        mRelatedTagGroupViewAccess = EldeNorOrm.relatedTagGroupViewAccess();
        mSelectedTagGroupIds = selectedTagGroupIds;
    }

    public class RelatedTagTitleVH extends TitleViewHolder {

        TextView mTitleTextView;

        public RelatedTagTitleVH(View v) {
            super(v);
            mTitleTextView = (TextView) v.findViewById(R.id.tag_label_item_title_textview);
        }
    }

    public class RelatedTagItemVH extends ItemViewHolder {

        // Views
        TextView mRelatedTagTV;

        public RelatedTagItemVH(View v, Context context) {
            super(v, context);
            mRelatedTagTV = (TextView) v.findViewById(R.id.related_tag_textview);
        }

        @Override
        public void setupDeleteMode(boolean inDeleteMode) {

        }

        @Override
        public void setItemSelectionState(boolean selected) {

        }
    }

    @Override
    public RelatedTagsViewSection.RelatedTagItemVH createItemViewHolder(View v, int viewType) {
        return new RelatedTagsViewSection.RelatedTagItemVH(v, mContext);
    }

    @Override
    public RelatedTagsViewSection.RelatedTagTitleVH createTVH(View v, int viewType) {
        return new RelatedTagsViewSection.RelatedTagTitleVH(v);
    }

    @Override
    public int getTitleViewResource() {
        return R.layout.list_item_separator_title;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.list_item_related_tag;
    }

    @Override
    public void setupTitleView(SdkContext sdkContext, RelatedTagTitleVH holder) {
        holder.mTitleTextView.setText("Related Tags");
    }

    @Override
    public void setupView(SdkContext sdkContext, final RelatedTagItemVH holder, final RelatedTagGroupView data) {

        final String value = data.getValue();
        // Star and pin groups show their type as the label; any other type shows the group's
        // value.
        String label = TagGroupAccess.isTagGroupTypeStarOrPin(data.getType())
                ? data.getType()
                : value;

        holder.mRelatedTagTV.setText(label);

        // The listener is set on each bind, and its callback works on the item it is handed, not
        // on the captured data.
        setClickListener(new ItemClickListener<RelatedTagGroupView>() {
            @Override
            public void onClick(RelatedTagGroupView relatedTagGroupView) {
                // For example, selected ids [4, 9] and a tap on group 12 give arrLen 3 and
                // tagGroupIds [4, 9, 12]; with no selected ids the result is just [12].
                int arrLen = mSelectedTagGroupIds.length + 1;
                long[] tagGroupIds = new long[arrLen];
                System.arraycopy(mSelectedTagGroupIds, 0, tagGroupIds, 0, mSelectedTagGroupIds.length);
                tagGroupIds[arrLen - 1] = relatedTagGroupView.getLocalId();
                TagsFilteredResultFragment mResultFragment = TagsFilteredResultFragment.newInstance(tagGroupIds);
                // The fragment is only shown when the context is a BaseToolbarActivity; otherwise
                // the tap has no visible effect.
                if (mContext instanceof BaseToolbarActivity) {
                    ((BaseToolbarActivity)mContext).addFragment(mResultFragment, "Result Messages");
                }
            }
        });
    }

    @Override
    public CursorLoader getLoader() {
        return mRelatedTagGroupViewAccess.getCursorLoaderForAllRelatedTags(mContext, mSdkContext.getUserId());
    }

    @Override
    public void deleteSelectedItems(SdkContext sdkContext, long[] arr) {

    }
}
