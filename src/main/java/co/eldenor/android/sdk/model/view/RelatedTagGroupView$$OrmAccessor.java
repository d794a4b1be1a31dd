/*
 * Gives its parent RelatedTagGroupViewAccess the fixed facts of related_tag_groups_view: the
 * column lists of each ProjectionKind, ascending _id as the default order, and the view name.
 * Every method returns constants and keeps no state.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.RelatedTagGroupViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for related_tag_groups_view. The view selects only the tag group id, type, value and
 * a count, so the projections hold no oid or timestamp columns.
 */
public class RelatedTagGroupView$$OrmAccessor extends RelatedTagGroupViewAccess {

    public RelatedTagGroupView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        // LINK here is only _id, and FULL adds just type and value. Code that reads created_at,
        // updated_at or oid through either projection therefore finds no such column.
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "type",
            "value"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "related_tag_groups_view";
    }
}
