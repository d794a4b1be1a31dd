/*
 * Maps rows of related_tag_groups_view into RelatedTagGroupView objects. It also offers a loader
 * over the whole view that fetches only value, type and the row id.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.RelatedTagGroupView;

public abstract class RelatedTagGroupViewAccess extends BaseViewModelAccess<RelatedTagGroupView> {
    /**
     * Projection used by getCursorLoaderForAllRelatedTags, which limits the loaded columns to
     * these three.
     */
    private static final String NARROW_PROJECTION_RELATED_TAG_GROUPS[] = { "value", "type", BaseColumns._ID };

    public RelatedTagGroupViewAccess(Context context) {
        super(context, RelatedTagGroupView.class, "related_tag_groups_view");
    }

    @Override
    public RelatedTagGroupView fromCursor(String userOid, RelatedTagGroupView model, Cursor cursor, boolean fromJson) {
        // Unlike the other view mappers, this one does not call super.fromCursor. The model is
        // filled only from the four columns read here, and it must be non-null on entry because it
        // is dereferenced at once.
        model.setType(getString(cursor, "type"));
        model.setValue(getString(cursor, "value"));
        model.setSelected(getInt(cursor, "selected"));
        model.setLocalId(getLong(cursor, BaseColumns._ID));
        return model;
    }

    public CursorLoader getCursorLoaderForAllRelatedTags(Context context, String userOid) {
        // No selection; only the narrow projection's columns are loaded
        return getCursorLoader(context, userOid, NARROW_PROJECTION_RELATED_TAG_GROUPS, null, null, null);
    }
}
