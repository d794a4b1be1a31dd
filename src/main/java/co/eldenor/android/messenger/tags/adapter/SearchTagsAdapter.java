/*
 * Sets up the tag search adapter with three sections in a fixed order of star and pin, shared,
 * then private, all sharing one tag group access object and the result fragment.
 * TagsSearchFragment uses each section's index as its loader id, so this order fixes which loader
 * fills which section.
 */
package co.eldenor.android.messenger.tags.adapter;

import android.content.Context;

import co.eldenor.android.messenger.common.adapter.MultiCursorModelRecyclerViewAdapter;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.messenger.tags.sections.PrivateTagSection;
import co.eldenor.android.messenger.tags.sections.SharedTagSection;
import co.eldenor.android.messenger.tags.sections.StarAndPinSection;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagGroupModel$$OrmAccessor;

public class SearchTagsAdapter extends MultiCursorModelRecyclerViewAdapter {
    public SearchTagsAdapter(Context context, ResultFragment resultFragment) {
        super(context);
        TagGroupModel$$OrmAccessor tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        addSection(new StarAndPinSection(context, tagGroupAccess, resultFragment));
        addSection(new SharedTagSection(context, tagGroupAccess, resultFragment));
        addSection(new PrivateTagSection(context, tagGroupAccess, resultFragment));
    }
}
