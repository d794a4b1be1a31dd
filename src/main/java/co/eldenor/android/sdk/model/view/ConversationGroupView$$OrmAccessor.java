/*
 * Supplies ConversationGroupViewAccess with fixed strings for conversation_groups_view: the LINK
 * and FULL column lists, the default ORDER BY clause and the view name. Each string mirrors the
 * @Entity annotation and constants in ConversationGroupView.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ConversationGroupViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ConversationGroupView$$OrmAccessor
extends ConversationGroupViewAccess
{
    public ConversationGroupView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * FULL is the four LINK columns plus the eight group columns, 12 in all. A new map and new
     * arrays are built on every call.
     */
    public Map<ProjectionKind, String[]> initProjections() {
        final Map<ProjectionKind,String[]> projectionMap = new HashMap<ProjectionKind, String[]>();

        projectionMap.put(ProjectionKind.LINK, new String[] {
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });

        projectionMap.put(ProjectionKind.FULL, new String[] {
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "conversation_id",
            "group_id",
            "removed",
            "name",
            "shared",
            "member_count",
            "created_by_user_id",
            "created_by_display_name"
        });

        return projectionMap;
    }

    /**
     * Sorts by name without regard to case. Under SQLite's NOCASE collation, which folds only
     * ASCII letters, 'alice' sorts before 'Bob'; plain binary order would put 'Bob' first, because
     * uppercase 'B' sorts below lowercase 'a'.
     */
    public String getDefaultSortOrder() {
        return "name COLLATE NOCASE ASC";
    }

    public String getName() {
        return "conversation_groups_view";
    }
}
