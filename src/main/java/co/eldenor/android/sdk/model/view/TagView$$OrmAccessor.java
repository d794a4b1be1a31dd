/*
 * Gives its parent TagViewAccess the fixed facts of tags_view: the column lists of each
 * ProjectionKind, ascending _id as the default order, and the view name. All methods return
 * constants and share no state.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.TagViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for tags_view; the view name, sort and columns here must stay equal to those
 * declared on TagView.
 */
public class TagView$$OrmAccessor extends TagViewAccess {

    public TagView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL repeats the four LINK columns, then seven tag columns: owner_oid, the conversation,
        // message and attachment ids, type, value and tag_group_id. A new map is built on every
        // call.
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "owner_oid",
            "conversation_id",
            "message_id",
            "attachment_id",
            "type",
            "value",
            "tag_group_id"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "tags_view";
    }
}
