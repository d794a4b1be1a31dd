/*
 * Gives GroupMemberViewAccess the columns, the default order and the name of group_members_view.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.GroupMemberViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for group_members_view; the view name, sort and columns here must stay equal to those
 * declared on GroupMemberView.
 */
public class GroupMemberView$$OrmAccessor extends GroupMemberViewAccess {

    public GroupMemberView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // FULL is the four base columns plus nine member columns, 13 in all, ordered as in
        // GroupMemberViewFields with contact_id last.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "group_id",
            "admin",
            "removed",
            "user_id",
            "first_name",
            "last_name",
            "status",
            "display_name",
            "contact_id"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // The sort ignores case for ASCII letters, so anna sorts before Ben. Members without a
        // matching contact have a null display_name and come first, because SQLite sorts NULL
        // lowest.
        return "display_name COLLATE NOCASE ASC";
    }

    @Override
    public String getName() {
        return "group_members_view";
    }
}
